/*
 * Loads the remote configuration at startup and drives the prompts it controls. start shows a
 * loading dialog and runs ConfigLoadTask. That task fetches text through fetchText, fills the
 * static fields below, and calls onLoadFinished. onLoadFinished dismisses the dialog and, when the
 * install prompt is enabled and due, posts a message to the activity's handler. showUpdateDialog
 * decides whether to show the "more app" prompt before the activity closes. isRestrictedRegion
 * compares the IP-derived country and the device locale against the configured lists. All state is
 * static, and activity must be set by start before the other methods run.
 */
package com.renvinia.update;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;

import com.renvinia.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public final class UpdateManager {
	
	/**
	 * Created in start and dismissed in onLoadFinished.
	 */
	static ProgressDialog progressDialog; 
	public static MainActivity activity;
	static InputStream is = null;
    static boolean updateDone = false;

    /**
     * Flags arrive as text, and the code compares them with "1" or "0".
     */
    public static String upEnable = "0";
    public static String upText = ".";
    public static String upUrl = "http";
    
    public static String upTitle = "Update";
    public static String upTextClose = "Cancel";
    public static String upTextUpdate = "Install";
    public static String upForceExit = "1";
    /**
     * The install prompt waits this many hours after the first recorded launch; 0 means it shows
     * on the very first run.
     */
    public static int upActiveAfter = 0;
    
    public static String detectedCountry = "";
    public static String detectedCity = "";
    
    // app more
    public static String moreApp = "false";
    public static String moreTitle = "";
    public static String moreText = "";
    public static String moreUrl = "";   
    /**
     * The "more app" prompt waits this many hours after the first recorded launch.
     */
    public static int moreAfter = 3;
    
    // hide ads after back
    public static String hideAdsByBack = "1";
    public static String hideAdsDownloadByBack = "1";
    
    // welcome ads from app start
    public static String adsWelcome = "0";
    
    // restricted area
    public static String enable = "0";
    public static String country = "US";
    public static String language = "en_US,en_GB";

    // config url
	public static String configUrl = "";

	/**
	 * Constructor
	 */
	public UpdateManager() {

	}
	
	/**
	 * Reads the whole response body as UTF-8 with each line ended by "\n". Failures are printed or
	 * logged rather than thrown, and the empty initial string is returned when the body can't be
	 * read. The stream is held in a static field that every call shares.
	 */
	public static String fetchText(String url) {

		String response = "";

		try {
		        
	        DefaultHttpClient httpClient = new DefaultHttpClient();
	        HttpGet httpGet  = new HttpGet(url);
	        HttpResponse httpResponse = httpClient.execute(httpGet);
	        HttpEntity httpEntity = httpResponse.getEntity();

		    is = httpEntity.getContent();
		}
		catch (UnsupportedEncodingException e) {

		    e.printStackTrace();
		}
		catch (ClientProtocolException e) {

		    e.printStackTrace();
		}
		catch (IOException e) {

		    e.printStackTrace();
		}



		try {
	
		    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
		    StringBuilder sb = new StringBuilder();
		    String line = null;
	
		    while ((line = reader.readLine()) != null) {
		        sb.append(line + "\n");
		    }
	
		    is.close();
		    response = sb.toString();
		}
		catch (Exception e) {
			
		    Log.e("", "Error converting result " + e.toString());
		}
		
		return response;
	}

	/**
	 * Appends the decoded segments to configUrl on every call, so calling start again would
	 * lengthen the URL again. If the dialog fails to show, the error is ignored and the task still
	 * runs.
	 */
	public static void start(MainActivity mainActivity) {

    	// build config url
    	configUrl = configUrl + decodeBase64("") + decodeBase64("") + decodeBase64("");
    	
    	// init
    	activity = mainActivity;
    	
    	try {
    		
	    	progressDialog = new ProgressDialog(activity);
	    	progressDialog.setMessage("加载中...");
	        progressDialog.show();
    	}
    	catch (Exception e) {
    		
    	}

        // get config.. and check update
        new ConfigLoadTask().execute(new String[0]);
    }

    /**
     * true when the restriction is enabled and neither country nor locale is allowed
     */
    public static boolean isRestrictedRegion() {
    	
    	boolean restricted = false;
    	
    	// The check only runs when the configuration enables it. Otherwise the result stays false.
    	if (!enable.equals("0")) {

    		String countryCode = detectCountry();
    		String localeName = Locale.getDefault().toString();
		
    		// Matching is by substring. With country "US" and language "en_US,en_GB", a device in
    		// "DE" with locale "fr_FR" finds neither and is restricted. If the lookup fails and
    		// gives an empty code, indexOf returns 0, so the device is not restricted.
    		if (country.indexOf(countryCode) < 0 && language.indexOf(localeName) < 0) {

    			restricted = true;
    		}
    	}
    	
    	return restricted;
    }

    
    @TargetApi(Build.VERSION_CODES.FROYO)
    private static String decodeBase64(String str) {

    	String rst = "";
    	try {
			
	        byte[] data = Base64.decode(str, Base64.DEFAULT);
	        rst = new String(data, "UTF-8");
    	}
    	catch (Exception e) {
			
		}

    	return rst;
    }    
    
	public static void showUpdateDialog() {

		// Without a config value of "1", including the default "false", the activity closes
		// straight away.
		if (UpdateManager.moreApp.equals("1")) {

			if (isMorePromptDue()) {
		    	
		    	// Both buttons close the activity. The positive button first tries to open moreUrl
		    	// in a browser and ignores any error.
		    	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    	    @Override
		    	    public void onClick(DialogInterface dialog, int which) {
		    	        switch (which){
			    	        case DialogInterface.BUTTON_POSITIVE:
		    	    			
		    	    			try {

		    	    				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(moreUrl));
		    	    				activity.startActivity(browserIntent);
		    	    			}
		    	    			catch (Exception e) {
		    	    				
		    	    			}
			        		
		    	    			activity.closeActivity();	   		    	    			
		    	    			break;
			    	        case DialogInterface.BUTTON_NEGATIVE:
			    	            activity.closeActivity();
			    	            break;
		    	        }
		    	    }
		    	};

		    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		    	builder.setTitle(UpdateManager.moreTitle);
		    	// The dialog can't be cancelled, so the user must pick a button.
		    	builder.setMessage(UpdateManager.moreText).setPositiveButton("下载", dialogClickListener).setNegativeButton("No, Thanks", dialogClickListener).setCancelable(false).show();		        
			}
			else {

				activity.closeActivity();
			}
		}
		else {
	        
			activity.closeActivity();	
        }
	}
	
	/**
	 * Closes loading popup and triggers the install prompt when due
	 */
	public static void onLoadFinished() {

        updateDone = true;
		// If start could not create the dialog, this field is still null when it is dismissed
		// here.
		progressDialog.dismiss();
        
        // install prompt
        if (UpdateManager.upEnable.equals("1")) {
        	
        	if (isActivePromptDue()) {
        		
        		// Message 0 asks the activity's dialogHandler to show the install prompt.
        		activity.dialogHandler.sendEmptyMessage(0);
        	}
        }
	}

	/**
	 * Reads the first-launch time stored under "insta_d", which isMorePromptDue shares and which
	 * is written only when it is absent. On first run it stores the current time and returns true
	 * only if upActiveAfter is 0. After that the prompt is due once the stored time is more than
	 * upActiveAfter hours old. For example, with 24 hours and a stored time 30 hours ago, the
	 * stored time falls before the cutoff and the result is true. Text that won't parse gives
	 * false.
	 */
	private static boolean isActivePromptDue() {

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

		SharedPreferences settings = activity.getSharedPreferences("DataStoreConfig", Context.MODE_PRIVATE);
		String lastActive = settings.getString("insta_d", null);

		if (lastActive == null || lastActive.equals("")) {

			SharedPreferences.Editor editor = activity.getSharedPreferences("DataStoreConfig", Context.MODE_PRIVATE).edit();

			editor.putString("insta_d", simpleDateFormat.format(Calendar.getInstance().getTime()));
			editor.commit();

			if (UpdateManager.upActiveAfter == 0) {
				
				return true;
			}
			else {
				
				return false;
			}
		}
		else {

	        Date lastDate;
			try {

				lastDate = simpleDateFormat.parse(lastActive);
				long t = System.currentTimeMillis();

		        // The int is widened to long by the multiplication with HOUR_IN_MILLIS, so large
		        // hour counts do not overflow.
		        Date cutoff = new Date(t - (UpdateManager.upActiveAfter * DateUtils.HOUR_IN_MILLIS));
				if (lastDate.before(cutoff)) {

		            return true;
		        }
				else {

		            return false;
		        }
			}
			catch (ParseException e) {

				e.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * Uses the same rules and the same stored "insta_d" time as isActivePromptDue, with moreAfter
	 * as the delay. Any exception while parsing gives false.
	 */
	private static boolean isMorePromptDue() {

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

		SharedPreferences settings = activity.getSharedPreferences("DataStoreConfig", Context.MODE_PRIVATE);
		String lastActive = settings.getString("insta_d", null);

		if (lastActive == null || lastActive.equals("")) {

			SharedPreferences.Editor editor = activity.getSharedPreferences("DataStoreConfig", Context.MODE_PRIVATE).edit();

			editor.putString("insta_d", simpleDateFormat.format(Calendar.getInstance().getTime()));
			editor.commit();

			if (UpdateManager.moreAfter == 0) {
				
				return true;
			}
			else {
				
				return false;
			}
		}
		else {

	        Date lastDate;
			try {

				lastDate = simpleDateFormat.parse(lastActive);
				long t = System.currentTimeMillis();

		        Date cutoff = new Date(t - (UpdateManager.moreAfter * DateUtils.HOUR_IN_MILLIS));
				if (lastDate.before(cutoff)) {

		            return true;
		        }
				else {

		            return false;
		        }
			}
			catch (Exception e) {

				e.printStackTrace();
			}
		}

		return false;
	}

    /**
     * Makes a blocking lookup against a public IP-geolocation JSON service, and only when no
     * country is cached. A successful country code is cached for later calls. A failed lookup
     * stores the empty or unchanged value, so the next call tries again.
     */
    private static String detectCountry() {

    	String country = detectedCountry;
    	String city = "";
        if (country == null || country.equals("")) {

            // Getting JSON from URL
            try {

                JSONObject json = JsonFetcher.fetchJson("http://ip-api.com/json");
                country = json.getString("countryCode");
                city = json.getString("city");
            }
            catch (Exception e) {

                e.printStackTrace();
            }

        	detectedCountry = country;
        	detectedCity = city;
        }
        
        return country;
    }
}
