/*
 * Shows a full-window web panel over the host Activity that loads a remote welcome page and takes
 * commands from it through links with a fixed scheme prefix. The constructor builds the views and
 * attaches them to the Activity's decor view, the setters store query values, and load() puts them
 * into the page address and starts loading; load() runs again on configuration changes. Page
 * commands resize the panel with ExpandAnimation, report installed packages back through
 * JavaScript, or open an app link in an off-screen second WebView that, on reaching a store link,
 * starts DownloadService and opens the store. An 8-second timer hides the panel if the page never
 * signals readiness.
 */
package com.appnext.appnextsdk.welcome;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AppnextWelcome {
	/**
	 * Must be an Activity: the constructor, load() and the mask code all cast it.
	 */
	private Context context;
	private int screenHeight, screenWidth;
	private LinearLayout widgetView;
	private DownloadService mBoundService;
	/**
	 * Query values for the page address; the text ones hold URL-encoded strings and the colors
	 * hold hex without '#'. pack holds the package named by the latest app: command and is read by
	 * sideweb's client.
	 */
	private String pbk, cat, titleText, subTitleText, textColor, backgroundColor, placementID, pack;
	/**
	 * True while the panel is at openedHeight; it guards maximize and minimize so a repeated
	 * command does not replay the animation.
	 */
	private boolean isOpen = false;
	private RelativeLayout clickMask;
	private OnWelcomeClosedInterface closeCallback;
	private WebView web, sideweb;
	private ConfigurationWatcher view;
	/**
	 * Panel heights in dp, turned into pixels once in the constructor.
	 */
	private static final int CLOSED = 90, OPENED = 410;
	private int openedHeight, closedHeight;
	private static final int ANIMATION_LENGTH = 300;
	private static final String WELCOME_PAGE = "https://admin.appnext.com/welcomesdk/index.html";
	private DownloadReceiver mDownloadReceiver;
	private Handler loadingHandler = new Handler();
	/**
	 * Keeps the bound DownloadService once sideweb's client binds it; finalize uses it to stop the
	 * service.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mBoundService = ((DownloadService.LocalBinder) service).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;
		}
	};

	@SuppressLint("SetJavaScriptEnabled")
	public AppnextWelcome(final Context context, String placementID) {
		// Every query value starts as an empty string so load() never puts null into the address.
		pbk = cat = titleText = subTitleText = textColor = backgroundColor = "";
		this.context = context;
		this.placementID = placementID;
		PackageManager lPackageManager = this.context.getPackageManager();
		ApplicationInfo lApplicationInfo = null;
		try {
			lApplicationInfo = lPackageManager.getApplicationInfo(this.context.getPackageName(), 0);
		} catch (final NameNotFoundException e) {
		}
		// If the app's own label can't be read, a generic title is used; either way setTitleText
		// URL-encodes it.
		setTitleText("Welcome to " + ((lApplicationInfo != null) ? lPackageManager.getApplicationLabel(lApplicationInfo) : "the app"));
		setSubTitleText("使用这个应用的人都推荐这些应用程序:");
		// Example: with densityDpi 320 the factor is 2, so openedHeight is 820 px and closedHeight
		// 180 px.
		openedHeight = convertDpToPixel(OPENED);
		closedHeight = convertDpToPixel(CLOSED);
		widgetView = new LinearLayout(this.context);
		widgetView.setOrientation(LinearLayout.VERTICAL);
		web = new WebView(this.context);
		widgetView.addView(web);
		web.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		// Height 0 with weight 1 makes the page fill whatever height the vertical panel has left.
		web.getLayoutParams().height = 0;
		((LinearLayout.LayoutParams) web.getLayoutParams()).weight = 1F;
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Each page start arms the 8-second timeout; the ready command or a load error
				// cancels it.
				loadingHandler.postDelayed(loadingRunnable, 8000);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// A load error hides the whole panel and reports it as closed, the same signal the
				// host gets on a user close.
				widgetView.setVisibility(View.GONE);
				loadingHandler.removeCallbacks(loadingRunnable);
				if (closeCallback != null) {
					closeCallback.onWelcomeClosed();
				}
			}

			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				if (url == null) {
					return false;
				} else if (url.startsWith("appnext")) {
					// Drops a 10-character prefix, the 7-letter scheme plus "://", so a link
					// ending in "://ready" yields "ready".
					String lParams = url.substring(10);
					if (lParams.equals("maximize_screen")) {
						if (!isOpen) {
							// Grows from closed to opened height; the minimize branch below runs
							// the same animation in reverse.
							final Animation lAnimation = new ExpandAnimation(closedHeight, openedHeight);
							lAnimation.setDuration(ANIMATION_LENGTH);
							lAnimation.setInterpolator(new AccelerateInterpolator());
							widgetView.startAnimation(lAnimation);
							isOpen = !isOpen;
						}
					} else if (lParams.equals("minimize_screen")) {
						if (isOpen) {
							final Animation lAnimation = new ExpandAnimation(openedHeight, closedHeight);
							lAnimation.setDuration(ANIMATION_LENGTH);
							lAnimation.setInterpolator(new AccelerateInterpolator());
							widgetView.startAnimation(lAnimation);
							isOpen = !isOpen;
						}
					} else if (lParams.startsWith("pid:")) {
						// Commands that touch device data are answered only when the current page
						// has the welcome page's scheme and host.
						if (!isWelcomePage(view.getUrl())) {
							return true;
						}
						// Example: "pid:a.b,c.d" with only c.d installed builds "c.d,", and the
						// trim below leaves "c.d".
						String lPids[] = lParams.substring("pid:".length()).split(",");
						String lNames = "";
						for (final String lPid : lPids) {
							if (isPackageExists(lPid)) {
								lNames += lPid + ",";
							}
						}
						if (lNames.length() > 0) {
							// Strips the trailing comma; when nothing is installed the string
							// stays empty.
							lNames = lNames.substring(0, lNames.length() - 1);
						}
						// Calls the page's installedApps function with the installed names and a
						// flag saying whether a matching email account exists; the address itself
						// is never passed.
						view.loadUrl("javascript:(function() { installedApps('" + lNames + "'," + ((getEmail().equals("")) ? "false" : "true") + "); })()");
						return true;
					} else if (lParams.startsWith("ready")) {
						// The page stays invisible from load() until it sends this command.
						web.setVisibility(View.VISIBLE);
						loadingHandler.removeCallbacks(loadingRunnable);
					} else if (lParams.startsWith("app:")) {
						if (!isWelcomePage(view.getUrl())) {
							return true;
						}
						lParams = lParams.substring("app:".length());
						JSONObject json;
						try {
							// Expects a JSON object with androidPackage and urlApp; urlApp is
							// loaded in the off-screen sideweb.
							json = new JSONObject(lParams);
							pack = json.getString("androidPackage");
							sideweb.loadUrl(json.getString("urlApp"));
						} catch (JSONException e) {
							// On bad JSON the package is cleared, so sideweb starts no download
							// service, but the mask is still shown.
							pack = "";
						}
						showClickmask();
					} else if (lParams.startsWith("close_appwall")) {
						widgetView.setVisibility(View.GONE);
						if (closeCallback != null) {
							closeCallback.onWelcomeClosed();
						}
					}
				} else {
					// Any link without the command prefix is loaded in this same WebView.
					view.loadUrl(url);
				}
				// Returning true stops the WebView from loading command links itself.
				return true;
			}

		});

		((ViewGroup) ((Activity) this.context).getWindow().getDecorView().getRootView()).addView(widgetView);
		// Same sizing as load(): outside fullscreen the system status bar height becomes the top
		// margin and is taken off the height.
		Display lDisplay = ((WindowManager) this.context.getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
		screenHeight = lDisplay.getHeight();
		screenWidth = lDisplay.getWidth();
		int status = 0;
		if ((((Activity) this.context).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
			int resourceId = this.context.getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				status = this.context.getResources().getDimensionPixelSize(resourceId);
			}
		}
		((FrameLayout.LayoutParams) widgetView.getLayoutParams()).gravity = Gravity.TOP;
		((FrameLayout.MarginLayoutParams) widgetView.getLayoutParams()).setMargins(0, status, 0, 0);
		// Example: a 1920 px screen with a 75 px status bar gives a 1845 px panel.
		widgetView.getLayoutParams().height = screenHeight - status;
		widgetView.getLayoutParams().width = screenWidth;
		// Zero-size child whose only job is to receive configuration changes and rerun load().
		view = new ConfigurationWatcher(this.context);
		widgetView.addView(view);
		view.getLayoutParams().width = 0;
		view.getLayoutParams().height = 0;

		// Hidden until the page sends ready.
		web.setVisibility(View.INVISIBLE);
		// Never added to a layout; it loads the app link off-screen and only its redirects are
		// acted on.
		sideweb = new WebView(this.context);
		sideweb.getSettings().setJavaScriptEnabled(true);
		sideweb.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(final WebView view, String url) {
				if (url == null) {
					return false;
				} else {
					if (url.startsWith("https://play.google.com/store/apps/")) {
						url = url.replace("https://play.google.com/store/apps/", "market://");
					}
					if (url.startsWith("market://")) {
						// The service is started only when an app: command supplied a package; it
						// is bound first so mBoundService gets set, and one receiver is reused
						// across clicks.
						if (pack != null && !pack.equals("")) {
							final Intent lIntent = new Intent(AppnextWelcome.this.context, DownloadService.class);
							lIntent.putExtra("added_info", DownloadService.ADD_PACK);
							lIntent.putExtra("package", pack);
							if (mDownloadReceiver == null) {
								mDownloadReceiver = new DownloadReceiver(new Handler());
							}
							lIntent.putExtra("receiver", mDownloadReceiver);
							AppnextWelcome.this.context.bindService(lIntent, mConnection, Context.BIND_AUTO_CREATE);
							AppnextWelcome.this.context.startService(lIntent);
						}
						// The mask is removed before the store opens.
						hideClickMask();
						openMarket(url);
					} else {
						// Other redirects keep loading in sideweb.
						view.loadUrl(url);
					}
					return true;
				}
			}
		});
	}

	@Override
	protected void finalize() throws Throwable {
		// Unbinds and stops the service when the widget is collected; any exception is ignored so
		// super.finalize still runs.
		try {
			this.context.unbindService(mConnection);
			mBoundService.stopSelf();
			this.context = null;
		} catch (final Exception e) {

		}
		super.finalize();
	}

	/*
	 * Animates the widget height between two values, keeping it anchored to the
	 * bottom of the screen.
	 */
	private class ExpandAnimation extends Animation {
		private final int mStartHeight;
		private final int mDeltaHeight;

		public ExpandAnimation(final int startHeight, final int endHeight) {
			mStartHeight = startHeight;
			mDeltaHeight = endHeight - startHeight;
		}

		@Override
		protected void applyTransformation(final float interpolatedTime, final Transformation t) {
			final ViewGroup.LayoutParams layoutParams = widgetView.getLayoutParams();
			// Example: from 180 to 820 px at interpolatedTime 0.5 gives 180 + 640 × 0.5 = 500 px;
			// the top margin of screenHeight − 500 keeps the bottom edge at the screen bottom.
			layoutParams.height = (int) (mStartHeight + (mDeltaHeight * interpolatedTime));
			((ViewGroup.MarginLayoutParams) widgetView.getLayoutParams()).setMargins(0, screenHeight - layoutParams.height, 0, 0);
			widgetView.setLayoutParams(layoutParams);
		}

		@Override
		public boolean willChangeBounds() {
			// Tells the framework the layout size changes on each frame.
			return true;
		}

		@Override
		public boolean willChangeTransformationMatrix() {
			return true;
		}
	}

	private void configurationChanged() {
		load();
	}

	private class ConfigurationWatcher extends View {

		public ConfigurationWatcher(final Context context) {
			super(context);
		}

		@Override
		protected void onConfigurationChanged(final Configuration newConfig) {
			// Reloads before passing to super; load() rereads the screen size and rebuilds the
			// page address.
			configurationChanged();
			super.onConfigurationChanged(newConfig);
		}
	}

	private int convertDpToPixel(final float dp) {
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Example: densityDpi 240 gives a factor of 1.5, so 90 dp becomes 135 px; fractions are
		// truncated.
		final float px = dp * (metrics.densityDpi / 160f);
		return (int) px;
	}

	void hideClickMask() {
		// Removing the children sets the child count to zero, so the next showClickmask rebuilds
		// the mask.
		if (clickMask != null) {
			clickMask.removeAllViews();
			((ViewGroup) ((Activity) context).getWindow().getDecorView().getRootView()).removeView(clickMask);
		}
	}

	/**
	 * Must be called after the constructor and after any setters, since the query values are read
	 * only here; each call reloads the page and hides it until the next ready.
	 */
	public void load() {
		Display lDisplay = ((WindowManager) context.getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
		screenHeight = lDisplay.getHeight();
		screenWidth = lDisplay.getWidth();
		int status = 0;

		if ((((Activity) context).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
			int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				status = context.getResources().getDimensionPixelSize(resourceId);
			}
		}

		((FrameLayout.MarginLayoutParams) widgetView.getLayoutParams()).setMargins(0, status, 0, 0);
		widgetView.getLayoutParams().height = screenHeight - status;
		widgetView.getLayoutParams().width = screenWidth;
		widgetView.requestLayout();
		// Values go in as stored: the text setters already URL-encoded theirs, and placementID is
		// used as given.
		final String url = WELCOME_PAGE + "?id=" + placementID + "&cat=" + cat + "&pbk=" + pbk + "&title=" + titleText + "&tstitle=" + subTitleText + "&bgc=" + backgroundColor + "&ctitle=" + textColor;

		web.loadUrl(url);
		web.setVisibility(View.INVISIBLE);
	}

	private boolean isWelcomePage(final String aPageUrl) {
		if (aPageUrl == null) {
			return false;
		}
		final Uri lPage = Uri.parse(aPageUrl);
		final Uri lWelcome = Uri.parse(WELCOME_PAGE);
		// Only scheme and host are compared, case-insensitively; path and query are ignored, and a
		// page with no scheme or host compares false.
		return lWelcome.getScheme().equalsIgnoreCase(lPage.getScheme()) && lWelcome.getHost().equalsIgnoreCase(lPage.getHost());
	}

	private boolean isPackageExists(final String aTargetPackage) {
		final PackageManager lPackageManager = context.getPackageManager();
		boolean lRetVal = false;
		try {
			// A successful lookup means installed; NameNotFoundException leaves the result false.
			lPackageManager.getPackageInfo(aTargetPackage, PackageManager.GET_META_DATA);
			lRetVal = true;
		} catch (final NameNotFoundException e) {
		}
		return lRetVal;
	}

	public void setBackgroundColor(String backgroundColor) {
		// Example: "FF0000" becomes "#FF0000", passes parseColor, and is stored as "FF0000" for
		// the address.
		if (!backgroundColor.startsWith("#")) {
			backgroundColor = "#" + backgroundColor;
		}
		try {
			Color.parseColor(backgroundColor);
			// An invalid color is only logged and the earlier value is kept.
			this.backgroundColor = backgroundColor.substring(1);
		} catch (final Exception e) {
			Log.e("appnext widget", "Invalid color error, please check your parameters.");
		}
	}

	public void setCategories(String categories) {
		String encoded = "";
		try {
			if (categories == null) {
				categories = "";
			}
			// Example: "a b" becomes "a+b"; null becomes an empty string, and an encoding failure
			// also leaves the field empty.
			encoded = URLEncoder.encode(categories, "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			Log.e("appnext widget", "Category encoding error, please check your parameters.");
		}
		cat = encoded;
	}

	/**
	 * Called on user close, load error and the loading timeout.
	 */
	public void setOnCloseCallback(OnWelcomeClosedInterface aCallback) {
		closeCallback = aCallback;
	}

	public void setPlacementID(String placementID) {
		this.placementID = placementID;
	}

	public void setPostback(String postback) {
		String encoded = "";
		try {
			if (postback == null) {
				postback = "";
			}
			// Same encoding as setCategories; the result goes into the pbk query value.
			encoded = URLEncoder.encode(postback, "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			Log.e("appnext widget", "Postback encoding error, please check your parameters.");
		}
		pbk = encoded;
	}

	public void setSubTitleText(String subTitleText) {
		String encoded = "";
		try {
			if (subTitleText == null) {
				subTitleText = "";
			}
			// Same encoding as setCategories; the result goes into the tstitle query value.
			encoded = URLEncoder.encode(subTitleText, "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			Log.e("appnext widget", "Sub title text encoding error, please check your parameters.");
		}
		this.subTitleText = encoded;
	}

	public void setTextColor(String textColor) {
		if (!textColor.startsWith("#")) {
			textColor = "#" + textColor;
		}
		try {
			Color.parseColor(textColor);
			// An invalid color is only logged and the earlier value is kept.
			this.textColor = textColor.substring(1);
		} catch (final Exception e) {
			Log.e("appnext widget", "Invalid color error, please check your parameters.");
		}
	}

	public void setTitleText(String titleText) {
		String encoded = "";
		try {
			if (titleText == null) {
				titleText = "";
			}
			// Same encoding as setCategories; the result goes into the title query value.
			encoded = URLEncoder.encode(titleText, "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			Log.e("appnext widget", "Title text encoding error, please check your parameters.");
		}
		this.titleText = encoded;
	}

	/**
	 * Runs 8 seconds after a page starts unless ready or an error cancels it; it hides the panel
	 * and reports closed on the UI thread.
	 */
	private Runnable loadingRunnable = new Runnable() {
		public void run() {
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					widgetView.setVisibility(View.GONE);
					if (closeCallback != null) {
						closeCallback.onWelcomeClosed();
					}
				}
			});
		}
	};

	void showClickmask() {
		// Created once and reused; hideClickMask only empties and detaches it.
		if (clickMask == null) {
			clickMask = new RelativeLayout(context);
		}
		// Children mean the mask is already built, so a second app: command does not stack another
		// one.
		if (clickMask.getChildCount() > 0) {
			return;
		}
		final PaintDrawable drawable = new PaintDrawable();
		drawable.getPaint().setColor(Color.parseColor("#99000000"));
		clickMask.setBackgroundDrawable(drawable);
		// Detaches a mask that is still attached before adding it again, so the root never holds
		// it twice.
		if (clickMask.getParent() != null) {
			((ViewGroup) ((Activity) context).getWindow().getDecorView().getRootView()).removeView(clickMask);
		}
		((ViewGroup) ((Activity) context).getWindow().getDecorView().getRootView()).addView(clickMask);
		clickMask.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		clickMask.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		final ImageView lImageView = new ImageView(context);
		final AnimationDrawable lAnima = new AnimationDrawable();
		int frameDuration = 50; // ms
		// Builds frames "loader0001.png" to "loader0025.png"; the two branches keep four digits.
		// At 50 ms each the loop lasts 1250 ms.
		for (int i = 1; i <= 25; i++) {
			Drawable d;
			if (i < 10) {
				d = getImageDrawable("loader000" + i + ".png");
			} else {
				d = getImageDrawable("loader00" + i + ".png");
			}
			lAnima.addFrame(d, frameDuration);
		}
		lImageView.setImageDrawable(lAnima);
		lAnima.setOneShot(false);
		lAnima.start();
		clickMask.addView(lImageView);
		((RelativeLayout.LayoutParams) lImageView.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		// The ids let the image be placed above the text with the ABOVE rule.
		lImageView.setId(8385);
		// 195 * 84
		lImageView.getLayoutParams().width = convertDpToPixel(195);
		lImageView.getLayoutParams().height = convertDpToPixel(84);
		clickMask.setVisibility(View.GONE);

		// The empty listener makes the mask consume taps so views underneath get none.
		clickMask.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

			}
		});

		final TextView lTV = new TextView(context);
		lTV.setText("打开播放存储...");
		lTV.setTextColor(Color.WHITE);
		lTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		lTV.setId(8387);
		clickMask.addView(lTV);
		((RelativeLayout.LayoutParams) lTV.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		clickMask.setVisibility(View.VISIBLE);
		((RelativeLayout.LayoutParams) lImageView.getLayoutParams()).addRule(RelativeLayout.ABOVE, lTV.getId());
		// Removes the mask after 10 seconds even if the store never opens.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				hideClickMask();
			}
		}, 1000 * 10);
	}

	private Drawable getImageDrawable(String name) {
		// Reads a bundled image from the classpath rather than from Android resources.
		InputStream is = getClass().getResourceAsStream("/com/appnext/appnextsdk/imgs/" + name);
		BitmapDrawable bm = new BitmapDrawable(context.getResources(), is);
		try {
			is.close();
		} catch (final IOException e) {
		}
		return bm.getCurrent();
	}

	private void openMarket(final String aAddress) {
		final Intent lIntent = new Intent(Intent.ACTION_VIEW);
		lIntent.setData(Uri.parse(aAddress));
		lIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Opens the market address with whatever app handles it.
		context.startActivity(lIntent);
	}

	/** Gets the primary email address for this device. */
	private String getEmail() {
		// Accounts of the first type are preferred; the second loop is tried only if none match.
		final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		Account[] lAccounts = null;
		try {
			lAccounts = AccountManager.get(context).getAccounts();
		} catch (final Exception e) {
		}
		if (lAccounts != null) {
			for (final Account account : lAccounts) {
				if (emailPattern.matcher(account.name).matches() && account.type.equals("com.google")) {
					return account.name;
				}
			}

			for (final Account account : lAccounts) {
				if (emailPattern.matcher(account.name).matches() && account.type.equals("com.android.email")) {
					return account.name;
				}
			}
		}

		// Empty when no account matches or the account lookup throws; the caller only tests for
		// empty.
		return "";
	}

	/**
	 * Passed to DownloadService in the start intent; results arrive on the given handler's thread
	 * and only reach the superclass method.
	 */
	private class DownloadReceiver extends ResultReceiver {
		public DownloadReceiver(final Handler aHandler) {
			super(aHandler);
		}

		@Override
		protected void onReceiveResult(final int aResultCode, final Bundle aResultData) {
			super.onReceiveResult(aResultCode, aResultData);
		}
	}
}
