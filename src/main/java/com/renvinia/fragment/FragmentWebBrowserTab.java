/*
 * Runs one WebView as a browser tab: onCreateView sets the activity and context fields, configures
 * the view, then loads the startup URL, and every other method assumes that has happened.
 * WebChrome and WebClient receive this fragment as their WebControllder, and the page callbacks
 * here react to those events. After each finished page a background thread posts the script from
 * Utils.getScript into the page once a second, and every single tap posts it as well. Page scripts
 * can report video sources through the inner JavascriptInterface, which may pass them to
 * MainActivity.addPendingVideo. search turns typed text into either a URL or a search query.
 */
package com.renvinia.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.renvinia.MainActivity;
import com.renvinia.update.UpdateManager;
import com.renvinia.utils.Utils;
import com.renvinia.utils.WebChrome;
import com.renvinia.utils.WebClient;
import com.renvinia.utils.WebControllder;
import com.renvinia.utils.WebDownloadListener;
import com.renvinia.utils.WebIntentUtils;
import com.renvinia.vdapp.R;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.util.Random;

public class FragmentWebBrowserTab extends SherlockFragment implements MainActivity.BrowserTabCallback, WebControllder {

    /**
     * SDK level read once and used by all the version gates below.
     */
    private static final int API = Build.VERSION.SDK_INT;
    public MainActivity main;
    protected Context mContext;
    private WebView webView;
    /**
     * Script-polling thread. onPageFinished always calls interupt() before initThread(), so this
     * fragment keeps at most one of them started at a time.
     */
    private Thread mThread;
    private boolean isAllVideoAllowed = false;
    private WebIntentUtils utils;
    /**
     * Counts back navigations and goes back to 0 on every third one.
     */
    private int count = 0;
    private int countDown = 0;

    private GestureDetector mGestureDetector;

    /**
     * Starts a loop that, once per second, posts the current script into the page. It ends when
     * interrupted: directly, through the isInterrupted check, or through sleep throwing
     * InterruptedException.
     */
    private void initThread() {
        mThread = new Thread() {
            @Override
            public void run() {
                while (true) {
                    try {
                        if (isInterrupted()) {
                            return;
                        }
                        if (webView != null) {
                            // The WebView is read and loaded only inside the posted Runnable,
                            // which runs on the UI thread, never on this background thread.
                            webView.post(new Runnable() {
                                public void run() {
                                    if (webView.getUrl() != null && !webView.getUrl().startsWith("file:")) {
                                        String js = Utils.getScript(main);
                                        if (!js.equals("")) {
                                            webView.loadUrl(js);
                                        }

                                    } else {
                                        // interrupt() here resolves to the enclosing Thread, so a
                                        // file: page or a null URL stops the polling at the next
                                        // isInterrupted check or sleep.
                                        interrupt();
                                    }

                                }
                            });
                            sleep(1000);
                        } else {
                            // With no WebView the flag is set and the loop continues, so the next
                            // pass returns at the isInterrupted check.
                            Thread.currentThread().interrupt();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // Catching InterruptedException clears the flag, so it is set again before
                        // the thread returns.
                        Thread.currentThread().interrupt();
                        return;
                    }
                    countDown++;
                }
            }
        };
        mThread.start();

    }

    /**
     * Uses main and mContext, so it must run after onCreateView has assigned them.
     */
    private void initWebSetting() {
        webView.setDrawingCacheBackgroundColor(0);
        webView.setFocusableInTouchMode(true);
        webView.setFocusable(true);
        webView.setAnimationCacheEnabled(false);
        webView.setDrawingCacheEnabled(true);
        if (API > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            webView.setBackground(null);
            webView.getRootView().setBackground(null);
        } else {
            webView.getRootView().setBackgroundDrawable(null);
        }
        webView.setWillNotCacheDrawing(false);
        webView.setAlwaysDrawnWithCacheEnabled(true);
        webView.setScrollbarFadingEnabled(true);
        webView.setSaveEnabled(true);
        // Both clients get this fragment, so the WebControllder callbacks below receive their page
        // events.
        webView.setWebChromeClient(new WebChrome(this));
        webView.setWebViewClient(new WebClient(this));
        webView.setDownloadListener(new WebDownloadListener(main));
        if (API >= Build.VERSION_CODES.KITKAT) {
            // Only KitKat and later get this fixed user agent string; older versions keep the
            // WebView default.
            webView.getSettings()
                    .setUserAgentString(
                            "Mozilla/5.0 (compatible; MSIE 10.0; Windows Phone 8.0; Trident/6.0; IEMobile/10.0; ARM; Touch; NOKIA; Lumia 920)");
        }
        initializeSettings(webView.getSettings(), mContext);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Methods are exposed only from API 17 up, where only @JavascriptInterface-annotated
            // methods are reachable from script. Below that, onVideoSrcItercept is never called.
            webView.addJavascriptInterface(new JavascriptInterface(), "MyJavascriptInterface");
        }
    }

    /**
     * Runs the same script injection as the polling thread, once. An empty script or a missing
     * WebView does nothing.
     */
    public void download() {
        String js = Utils.getScript(main);
        if (webView != null && !js.equals("")) {
            webView.loadUrl(js);
        }
    }

    public void hideKeyboard(View view) {
        if (view != null) {
            // Hides the soft keyboard using the view's window token. A null view is ignored.
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void iconReceived(Bitmap icon) {

    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public void initializeSettings(WebSettings settings, Context context) {

        // The app cache size limit is only set below API 18.
        if (API < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            settings.setAppCacheMaxSize(Long.MAX_VALUE);
        }

        if (API < Build.VERSION_CODES.JELLY_BEAN_MR1 && API >= Build.VERSION_CODES.HONEYCOMB) {
            settings.setEnableSmoothTransition(true);
        }

        if (API > Build.VERSION_CODES.JELLY_BEAN) {
            // Pages cannot start media without a user gesture on API 17 and up.
            settings.setMediaPlaybackRequiresUserGesture(true);
        }

        if (API < Build.VERSION_CODES.KITKAT) {
            // An explicit database path is only given below KitKat.
            settings.setDatabasePath(context.getCacheDir() + "/databases");
        }
        // Enable JavaScript
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setAppCachePath(context.getCacheDir().toString());

        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        settings.setGeolocationDatabasePath(context.getFilesDir().toString());

        settings.setAllowFileAccess(true);
        settings.setDatabaseEnabled(true);

        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);

        if (API >= Build.VERSION_CODES.HONEYCOMB) {
            settings.setDisplayZoomControls(false);
            settings.setAllowContentAccess(true);
        }

        settings.setDefaultTextEncodingName("utf-8");

        if (API > Build.VERSION_CODES.JELLY_BEAN) {
            // From API 17, file: pages may not read other files or other origins.
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }

        // Enable JavaScript
        settings.setJavaScriptEnabled(true);

        settings.setAppCacheEnabled(true);

        settings.setBuiltInZoomControls(true);

        settings.setSaveFormData(true);

    }

    /**
     * Calling it twice is harmless, because the field is nulled after the first interrupt.
     */
    public void interupt() {
        try {
            if (mThread != null) {
                mThread.interrupt();
                mThread = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadHomePage() {
        String url = Utils.getStartupUrl(main);
        webView.loadUrl(url);
    }

    @Override
    public boolean onBackPressed() {
        // Returns true only when there is no WebView or no history to go back to. Every path that
        // calls goBack returns false.
        boolean sent = true;
        if (webView != null) {
            if (webView.canGoBack()) {
                webView.goBack();
                sent = false;
                count++;
                if (count < 3) {
                    sent = false;
                } else {
                    count = 0;
                    if (!isAllVideoAllowed) {
                        sent = false;
                    } else {
                        Random random = new Random();
                        int roll = random.nextInt(4);
                        if (roll != 0) {
                            sent = false;
                        } else {
                            sent = false;
                        }
                    }
                }
            }
        }
        return sent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_browser_tab, container, false);
        main = (MainActivity) getActivity();
        mContext = getActivity();
        webView = (WebView) view.findViewById(R.id.vdd_webView);

        // Single taps are routed to CustomGestureListener, which starts a download.
        mGestureDetector = new GestureDetector(main, new CustomGestureListener());

        webView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Taking focus on touch lets input fields inside the page receive the keyboard.
                if (v != null && !v.hasFocus()) {
                    v.requestFocus();
                }
                mGestureDetector.onTouchEvent(event);
                // Returning false leaves the event unconsumed, so the WebView still scrolls, zooms
                // and clicks normally.
                return false;
            }
        });
        // Created before the first page loads, since shouldOverrideUrlLoading hands non-http
        // schemes to it.
        utils = new WebIntentUtils(main);

        // Settings and clients must be installed before loadHomePage, or the first page would load
        // without them.
        initWebSetting();
        loadHomePage();

        return view;
    }

    @Override
    public void onPageFinished(String url) {
        try {
            // For URLs containing google.com, the page's goPortrait or goLandscape script function
            // is called to match the current screen orientation.
            if (url.contains("google.com")) {
                if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    webView.loadUrl("javascript:goPortrait()");
                } else {
                    webView.loadUrl("javascript:goLandscape()");
                }
            }
            // Restarts polling for every finished page. The thread stops itself again if the page
            // is a file: URL.
            interupt();
            initThread();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        if (main.searchView != null) {
            // file: pages show an empty search bar; any other URL is shown as typed text without
            // submitting it.
            if (url.startsWith("file:")) {
                main.searchView.setQuery("", false);
            } else {
                main.searchView.setQuery(url, false);
            }
        }
    }

    @Override
    public void onPauseWeb() {
        // Polling stops on pause. onResumeWeb does not restart it; the next onPageFinished does.
        interupt();
        if (webView != null) {
            webView.pauseTimers();
        }
        try {
            // onPause is called through reflection, so a missing method or a failed call is only
            // logged.
            Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null)
                    .invoke(webView, (Object[]) null);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProgressChanged(int progress) {

    }

    @Override
    public void onResumeWeb() {
        if (webView != null) {
            webView.resumeTimers();
        }
        try {
            Class.forName("android.webkit.WebView").getMethod("onResume", (Class[]) null)
                    .invoke(webView, (Object[]) null);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Marks the fragment as visible whenever state is saved.
        setUserVisibleHint(true);
    }

    public void refresh() {
        webView.reload();
    }

    public void search(String word) {
        hideKeyboard(main.searchView);

        if (!word.equals("")) {

            String searchTerm = word.trim();
            // Any current load is stopped before the new URL or search replaces it.
            webView.stopLoading();

            if (searchTerm.startsWith("www.")) {
                searchTerm = "http://" + searchTerm;
            } else if (searchTerm.startsWith("ftp.")) {
                searchTerm = "ftp://" + searchTerm;
            }

            boolean containsPeriod = searchTerm.contains(".");

            boolean isIPAddress = TextUtils.isDigitsOnly(searchTerm.replace(".", ""))
                    && searchTerm.replace(".", "").length() >= 4 && searchTerm.contains(".");

            boolean aboutScheme = searchTerm.contains("about:");

            boolean validURL = (searchTerm.startsWith("ftp://") || searchTerm.startsWith("http://")
                    || searchTerm.startsWith("https://") || isIPAddress);

            // Text with a space, or with no period, is searched unless it contains "about:". "cats
            // dogs" and "weather" are searched; "example.com" is not.
            boolean isSearch = (searchTerm.contains(" ") || !containsPeriod) && !aboutScheme;

            if (isIPAddress) {
                if (!searchTerm.startsWith("http://") || !searchTerm.startsWith("https://")) {
                    searchTerm = "http://" + searchTerm;
                }
            }
            if (isSearch) {
                String query = searchTerm;
                try {
                    query = URLEncoder.encode(query, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    // If encoding fails, the search runs with an empty query.
                    query = "";
                }

                String searchUrl = "http://m.baidu.com/s?word=" + query;
                webView.loadUrl(searchUrl);

            } else {
                if (!validURL) {
                    webView.loadUrl("http://" + searchTerm);
                } else {
                    webView.loadUrl(searchTerm);
                }
            }

        }

    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // Returning true tells the WebView this fragment took the URL; false lets the WebView load
        // it itself.
        boolean val = true;
        if (url.startsWith("mailto:")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                // Failures such as no app handling mailto are only logged, and the method still
                // returns true.
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (!isAllVideoAllowed) {
                if (url.equals("https://www.youtube.com/static?template=terms")) {
                    return false;
                }
            }

            // If addPendingVideo accepts the URL, val stays true and the WebView does not load it.
            if (!main.addPendingVideo(Uri.parse(url), false)) {
                // Non-http schemes go to WebIntentUtils, whose result decides the return value. If
                // utils is not yet created, the WebView handles them.
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    if (utils == null) {
                        val = false;
                    } else {
                        val = utils.handleIntent(webView, url);
                    }
                } else {
                    // Plain http and https links load inside the WebView.
                    val = false;
                }
            }

        }

        return val;

    }

    @Override
    public void titleReceived(String title) {
        if (main != null) {
            // Each received title records the page title and URL, saves history and shows the URL
            // in the search bar.
            main.setPageInfo(title, webView.getUrl());
            main.saveHistory();
            main.searchView.setQuery(webView.getUrl(), false);
        }
    }

    public class JavascriptInterface {
        @android.webkit.JavascriptInterface
        public void onVideoSrcItercept(final String videoUrl) {
            // Empty or null sources and a missing activity are ignored.
            if (videoUrl != null && videoUrl.length() > 0) {
                if (main != null) {
                    // blob: URLs are dropped.
                    if (videoUrl.startsWith("blob")) {
                        return;
                    } else {
                        boolean isRestricted = false;
                        try {
                            isRestricted = UpdateManager.isRestrictedRegion();
                            // When the region check reports unrestricted, the method always
                            // returns here, showing a toast for YouTube-looking URLs. Only a
                            // restricted result, or an exception from the check, reaches
                            // addPendingVideo.
                            if (!isRestricted) {
                                if (videoUrl.contains("googlevideo") || videoUrl.contains("youtube")) {
                                    Toast.makeText(main, getResources().getString(R.string.cannot_download_youtube),
                                            Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                return;
                            }
                        } catch (Throwable e1) {
                            e1.printStackTrace();
                        }
                        // The source is queued with the true flag, and polling stops once a source
                        // has been taken.
                        main.addPendingVideo(Uri.parse(videoUrl), true);
                        interupt();
                    }
                }
            }
        }

        @android.webkit.JavascriptInterface
        public void onAudioSrcItercept(String videoUrl) {
        }

        @android.webkit.JavascriptInterface
        public void onVideoSourcesItercept(String urls) {
        }

        @android.webkit.JavascriptInterface
        public void onAudioSourcesItercept(String audios) {
        }
    }

    /**
     * Starts the download script on each single tap.
     */
    private class CustomGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Each single tap injects the script once and then keeps the default tap handling.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            download();
            return super.onSingleTapUp(e);
        }
    }

}
