/*
 * Hosts the browser fragment and links it to the app's other screens: menu items open the
 * bookmark, history, pending, file and settings screens, and the bookmark and history results are
 * fed back into the browser. Video links go through addPendingVideo into the static pendingVideos
 * map keyed by URL. startDownload then runs one DownloadTask per file, which streams the file into
 * the download folder on external storage and is tracked in activeDownloads by its safe file name.
 * The static fields are shared with other screens, and appContext and browserCallback are set only
 * in onCreate, so they must run first. Update checks and the ad bubble start in onCreate, and two
 * Handlers act on them using UpdateManager flags.
 */
package com.renvinia;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.appnext.appnextsdk.Appnext;
import com.renvinia.adapter.MyFilesAdapter;
import com.renvinia.db.DatabaseHelper;
import com.renvinia.fragment.FragmentWebBrowserTab;
import com.renvinia.model.PendingVideo;
import com.renvinia.update.UpdateManager;
import com.renvinia.utils.NetworkUtils;
import com.renvinia.utils.Utils;
import com.renvinia.vdapp.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class MainActivity extends SherlockFragmentActivity {
	
	private CharSequence titleText;
	private MenuItem searchItem;
	private FragmentWebBrowserTab browserTab;
	/**
	 * Keyed by the full URL string, so a link found twice yields one entry; public static so other
	 * screens read the same map.
	 */
	public static HashMap<String, PendingVideo> pendingVideos = new HashMap<String, PendingVideo>();
	/**
	 * Keyed by fileNameSafe() with the running DownloadTask as value; insertion order is kept, and
	 * the entry is removed in onPostExecute.
	 */
	public static LinkedHashMap<String, Object> activeDownloads = new LinkedHashMap<String, Object>();
	/**
	 * Set to the browser fragment in onCreate; lifecycle calls and back presses are forwarded to
	 * it.
	 */
	public static BrowserTabCallback browserCallback;
	/**
	 * Application context captured in onCreate for the static startDownload, which has no activity
	 * instance to use.
	 */
	private static Context appContext;
	/**
	 * Static, so it stays false across activity recreation in the same process and
	 * UpdateManager.start runs once per process.
	 */
	public static boolean firstLaunch = true;
	public Menu optionsMenu;
	public SearchView searchView;
	/**
	 * pageTitle defaults to the app name in onCreate; both fields change through setPageInfo and
	 * are read by the bookmark menu, addPendingVideo and saveHistory.
	 */
	public String pageTitle = "", pageUrl = "";
	/**
	 * Used only when addPendingVideo is told the link is a video but finds no known extension in
	 * it.
	 */
	private String defaultExtension = ".mp4";
	Appnext appnext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		if(firstLaunch) {
			UpdateManager.start(this);
			firstLaunch = false;
		}
		// Reassigned on every creation so UpdateManager always refers to the current instance.
		UpdateManager.activity = this;
		appContext = getApplicationContext();
		pageTitle = getResources().getString(R.string.app_name); // default value for page title
		
		// onCreate already runs on the main thread, so runOnUiThread runs this at once, and the
		// folder scan finishes before onCreate continues.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				//Load durations to cache
                String folder_main = Environment.getExternalStorageDirectory().toString() + "/" + Utils.getDownloadFolder(MainActivity.this);

                File f = new File(folder_main);
                // mkdir creates only the last path component; if the parent is missing, nothing is
                // created and listFiles below returns null.
                if (!f.exists()) {
                    f.mkdir();
                }
                File[] files = f.listFiles();
                if (files == null) {
                    return;
                }
                for (int i=0; i < files.length; i++) {
                    f = files[i];
                    if (f.isFile()) {
                        String filePath = f.getPath();
                        // Paths already cached are skipped, so later launches probe only new
                        // files.
                        if (!MyFilesAdapter.durationCache.containsKey(filePath)) {
                            String duration = Utils.getVideoDuration(filePath);
                            MyFilesAdapter.durationCache.put(filePath, duration);
                        }
                    }
                }
			}
		});
		
		 // Without a network the user gets a toast and no script load; with one, ScriptLoadTask
		 // runs only when Utils.getScript returns an empty string.
		 if (!NetworkUtils.isNetworkAvailable(MainActivity.this)) {
         Toast.makeText(MainActivity.this, "没有可用的网络！\n请检查您的网络！",
                 Toast.LENGTH_SHORT).show();
			} else {
				if(Utils.getScript(MainActivity.this).equals("")) {
                    ScriptLoadTask loadTask = new ScriptLoadTask(MainActivity.this);
                    loadTask.execute(new String[0]);
                }
			}
		
		titleText = getTitle();
		// On a fresh start a new fragment is added; after recreation the FragmentManager has
		// already restored it, so it is looked up by container id rather than added twice.
		if (savedInstanceState == null){
			browserTab = new FragmentWebBrowserTab();
			setTitle(getResources().getString(R.string.app_name));
            getSupportFragmentManager()
            .beginTransaction()
            .add(R.id.container, browserTab)
            .commit();
        } else {
            browserTab = (FragmentWebBrowserTab) getSupportFragmentManager().findFragmentById(R.id.container);
        }
        // Must be set before onResume, which dereferences browserCallback without a null check.
        browserCallback = browserTab;

        /*bubble 图标*/
			appnext = new Appnext(this);
            // set your appID
        appnext.setAppID("YOUR_APPNEXT_APP_ID");
        // After 4000 ms, message 0 reaches bubbleHandler, which shows the bubble only when
        // adsWelcome is "1".
        bubbleHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bubbleHandler.sendEmptyMessage(0);
            }
        }, 4000);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		browserCallback.onResumeWeb();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		browserCallback.onPauseWeb();
	}

	@Override
	public void onBackPressed() {
		// A true return from the fragment hands back to the activity; super.onBackPressed is never
		// called, so back never closes this activity directly.
		if (browserCallback == null || browserCallback.onBackPressed()){

			// While the bubble is visible, back hides it only when hideAdsByBack is "1" and
			// otherwise does nothing; with no bubble the update dialog is shown and any exception
			// from it is dropped.
			if(appnext != null && appnext.isBubbleVisible()){
				if(UpdateManager.hideAdsByBack.equals("1")){
					appnext.hideBubble();
				}
			}else{
			try {
				UpdateManager.showUpdateDialog();
			} catch (Exception e) {}
		}}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu, menu);
		optionsMenu = menu;
		// Index 1 depends on the item order in R.menu.menu.
		optionsMenu.getItem(1).setIcon(R.drawable.pending);
		
		searchItem = menu.findItem(R.id.action_search);
		searchView = (SearchView) searchItem.getActionView();
		SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {       
		        @Override
		        public boolean onQueryTextSubmit(String query) { 
		        	if(browserTab != null){
		        		browserTab.search(query);
		        	}
		            return true;
		        }

		        @Override
		        public boolean onQueryTextChange(String newText) {
		        	// Returning true consumes each keystroke; only a submitted query reaches the
		        	// browser.
		        	return true;
		        }
		    };

		    searchView.setOnQueryTextListener(queryTextListener);
		    
		return true;
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.id.mnuAddToBookmarks:
			Intent bookmarkIntent = new Intent(MainActivity.this, AddToBookmarksActivity.class);
			bookmarkIntent.putExtra("label", pageTitle);
			bookmarkIntent.putExtra("address", pageUrl);
			// Request code 1 makes onActivityResult show the "added" toast.
			startActivityForResult(bookmarkIntent, 1);
			break;
		 
		case R.id.mnuBooksmarks:
			// Bookmarks and history share request code 2 because both return an "address" extra
			// that is handled the same way.
			startActivityForResult(new Intent(MainActivity.this, BookmarksActivity.class), 2);
			break;
		case R.id.mnuHistory:
			startActivityForResult(new Intent(MainActivity.this, HistoryActivity.class), 2);
			break;
			
		case R.id.mnuShowDownloadPennding:
			
			startActivity(new Intent(MainActivity.this, PendingActivity.class));
			
			break;
			
		case R.id.mnuShowDownloadPennding1:
			
			startActivity(new Intent(MainActivity.this, PendingActivity.class));
			
			break;
			
		case R.id.mnuSharePage:
			  Intent sendIntent = new Intent();
			    sendIntent.setAction(Intent.ACTION_SEND);
			    sendIntent.setType("text/plain");
			    // The %package% marker in the share text is replaced with this app's package name.
			    sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.extra_text_share).replace("%package%", getPackageName()));
			    
			    startActivity(Intent.createChooser(sendIntent, "分享方式")); 
			break;
			
		case R.id.mnuRate:
			
			// If no app handles the market URI, the ActivityNotFoundException is logged and
			// nothing else happens.
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			try {
			    startActivity(goToMarket);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			    Log.e(".onOptionsItemSeleced", e.toString());
			}
			break;
		case R.id.mnuHelp:
			startActivity(new Intent(MainActivity.this, HelpActivity.class));
			break;
			
		case R.id.mnuSettings:
			startActivity(new Intent(MainActivity.this, SettingsActivity.class));
			break;
			
		case R.id.mnuExit:
			// finish is passed as the Runnable given to ConfirmDialog, so closing waits for the
			// dialog.
			ConfirmDialog.showConfirmDialog(MainActivity.this, 
					getString(R.string.exit_dialog_title),
					getString(R.string.exit_dialog_text), 
					getString(R.string.no), 
					getString(R.string.yes), 
					new Runnable() {
				@Override
				public void run() {
					finish();
				}
			});
			break;
		case R.id.mnuMyFiles:
			startActivity(new Intent(MainActivity.this, MyFilesActivity.class));
			break;
			
		default: return super.onOptionsItemSelected(item);
		}
		// Handled items return true; anything else goes to the superclass in the default branch.
		return true;
	}

	/**
	 * Sets the title shown in the action bar.
	 */
	@Override
	public void setTitle(CharSequence title)
	{
		// Keeps titleText in step with what the action bar shows.
		titleText = title;
		getSupportActionBar().setTitle(titleText);
	}
	
	/**
	 * Stores the current page's title and URL for the bookmark, pending-video and history actions.
	 */
	public final void setPageInfo(String pageTitle, String pageUrl){
		this.pageTitle = pageTitle;
		this.pageUrl = pageUrl;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Request 1 only shows a toast; data is not read.
		if (requestCode == 1){
			if (resultCode == RESULT_OK){
				Toast.makeText(MainActivity.this, getResources().getString(R.string.bookmarkissucessfullyadded), Toast.LENGTH_SHORT).show();
			} 
		}
		if (requestCode == 2) {
			if (resultCode == RESULT_OK) {
				// Assumes data is non-null on RESULT_OK; HistoryActivity always sets the "address"
				// extra before returning RESULT_OK.
				String address = data.getStringExtra("address");
				browserTab.search(address);
			}
		}
	}
	
	/**
	 * Returns true when the URL is pending afterwards, whether newly added or already there, and
	 * false when it is rejected: null, under 10 characters, or no known extension unless
	 * isDefinite is set.
	 */
	public final boolean addPendingVideo(Uri videoUrl, boolean isDefinite) {
		if (videoUrl == null) {
			return false;
		}
		String url = videoUrl.toString();
		if (url == null || url.length() < 10) {
			return false;
		}
		
		String ext = "";
		
		if (videoUrl.toString().matches(".*.3gp.*")) {
			ext = ".3gp";
		} else if (videoUrl.toString().matches(".*.mp4.*")) {
			ext = ".mp4";
		} else if (videoUrl.toString().matches(".*.avi.*")) {
			ext = ".avi";
		} else if (videoUrl.toString().matches(".*.mp3.*")) {
			ext = ".mp3";
		} else if (videoUrl.toString().matches(".*.wmv.*")) {
			ext = ".wmv";
		} else if (videoUrl.toString().matches(".*.wma.*")) {
			ext = ".wma";
		} else if (videoUrl.toString().matches(".*.mpg.*")) {
			ext = ".mpg";
		}  else if (videoUrl.toString().matches(".*.flv.*")) {
			ext = ".flv";
		}  else if (videoUrl.toString().matches(".*.mkv.*")) {
			ext = ".mkv";
		}  else if (videoUrl.toString().matches(".*.swf.*")) {
			ext = ".swf";
		}  else if (videoUrl.toString().matches(".*.f4v.*")) {
			ext = ".f4v";
		}  else if (videoUrl.toString().matches(".*.m2ts.*")) {
			ext = ".m2ts";
		}  else if (videoUrl.toString().matches(".*.m3u8.*")) {
			ext = ".m3u8";
		}  else if (videoUrl.toString().matches(".*.m3u.*")) {
			ext = ".m3u";
		}  else if (videoUrl.toString().matches(".*.m4v.*")) {
			ext = ".m4v";
		}  else if (videoUrl.toString().matches(".*.mpeg.*")) {
			ext = ".mpeg";
		}  else if (videoUrl.toString().matches(".*.mts.*")) {
			ext = ".mts";
		}  else if (videoUrl.toString().matches(".*.ogg.*")) {
			ext = ".ogg";
		}  else if (videoUrl.toString().matches(".*.ogm.*")) {
			ext = ".ogm";
		}  else if (videoUrl.toString().matches(".*.rmvb.*")) {
			ext = ".rmvb";
		}  else if (videoUrl.toString().matches(".*.vob.*")) {
			ext = ".vob";
		}  else if (videoUrl.toString().matches(".*.VOB.*")) {
			ext = ".VOB";
		}  else if (videoUrl.toString().matches(".*.webm.*")) {
			ext = ".webm";
		}else {
			// no known extension in the URL
			if (isDefinite) {
				ext = defaultExtension;
			} else {
				return false;
			}
		}
		
		// The duplicate check comes after extension detection, so a repeated URL returns true with
		// no new entry and no toast.
		if (pendingVideos.containsKey(url)) {
			return true;
		}
		// For example, a clock reading of 123456 with ext ".mp4" gives "Video_123456.mp4".
		String title = "Video_" + System.currentTimeMillis() + ext; 
		// Changes the pageTitle field itself, so later saves and bookmarks also lose "YouTube".
		pageTitle = pageTitle.replace("YouTube", "");
		// Reads the clock a second time, so this time can differ from the one in the file name.
		PendingVideo pendingVideo = new PendingVideo(pageTitle, title, url, ext, System.currentTimeMillis());
		
		pendingVideos.put(url, pendingVideo);
		// The Video_Name marker in the string resource is replaced with the video's title and id.
		Toast.makeText(MainActivity.this, 
				getResources().getString(R.string.added_to_pending).replace("Video_Name", pendingVideo.title + pendingVideo.id),
				Toast.LENGTH_LONG).show();
		return true;
	}

	public final void closeActivity(){
		finish();
	}
	
	public interface BrowserTabCallback {

		public void onResumeWeb();

		public void onPauseWeb();
		
		public boolean onBackPressed();
	}
	
    /**
     * The task is registered in activeDownloads before it starts, so it can be found at once. From
     * Honeycomb on, plain execute runs tasks one after another, so THREAD_POOL_EXECUTOR lets
     * several downloads run at the same time. Params are {url, safe file name}.
     */
    public static void startDownload(PendingVideo item) {
		String fileNameSafe = item.fileNameSafe();
		DownloadTask downloadAsyncTask = new DownloadTask(appContext);
	    activeDownloads.put(fileNameSafe, downloadAsyncTask);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			downloadAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{item.url, fileNameSafe});
		} else {
			downloadAsyncTask.execute(item.url, fileNameSafe);
		}
	}
	
	public final void saveHistory(){
		DatabaseHelper db = new DatabaseHelper(this);
		db.open();
		// Stored as text with month first and a 24-hour clock; HistoryActivity reads it back as
		// create_date.
		String time_stamp_format = "MM/dd/yyyy HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(time_stamp_format);
		String stringDate = sdf.format(Calendar.getInstance().getTime());
		db.insertHistory(pageTitle, pageUrl, stringDate);
		db.close();
	}
	
	/**
	 * Created during construction on the main thread, so handleMessage runs there and can show the
	 * bubble.
	 */
	Handler bubbleHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(UpdateManager.adsWelcome.equals("1") && appnext != null){
            	appnext.showBubble();
            }
        }
    };
    
    /**
     * Builds a non-cancelable update dialog from UpdateManager's texts; either button then ends
     * the process when upForceExit is "1".
     */
    public Handler dialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DialogInterface.OnClickListener dl = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    // BUTTON_POSITIVE falls into default and opens upUrl; BUTTON_NEGATIVE only
                    // breaks; both then reach the force-exit check.
                    switch (button) {
                        default:
                            try {
                                Intent bintent = new Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(UpdateManager.upUrl));
                                startActivity(bintent);
                            } catch (Exception e) {
                            }
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                    if(UpdateManager.upForceExit.equals("1")){
                    	finish();
                    	System.exit(0);}
                }
            };


            AlertDialog.Builder ad = new AlertDialog.Builder(MainActivity.this)
                    .setMessage(UpdateManager.upText)
                    .setPositiveButton(UpdateManager.upTextUpdate, dl)
                    .setNegativeButton(UpdateManager.upTextClose, dl)
                    .setCancelable(false)
                    .setTitle(UpdateManager.upTitle);
            ad.show();
        }
    };



	/**
	 * Static, so it keeps no reference to an activity. Params are {url, file name}; the result is
	 * null on success or the exception text on failure. Progress is reported by writing into the
	 * matching PendingVideo, not through publishProgress.
	 */
	public static final class DownloadTask extends AsyncTask<String, String, String> {

		private Context context;
		int count = 0, contentLength;
		String fileName;
		/**
		 * While true, the loop sleeps 500 ms per pass without reading.
		 */
		boolean paused = false;

		public DownloadTask(Context context) {
			this.context = context;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
	    protected String doInBackground(String params[]) {
	        try {
	        	fileName = params[1];
	        	
	            // This connection sends the custom User-Agent and supplies the length; the bytes
	            // are read later through a second request made by url.openStream().
	            URL url = new URL(params[0]);
	            URLConnection connection = url.openConnection();
	            connection.setRequestProperty("User-Agent", "Opera/5.4.2 (J2ME/MIDP; Opera Mini/5.3/4.1; EN-US; U; ssr)");
	            connection.connect();
	            
	            // might be -1: server did not report the length
	            contentLength = connection.getContentLength();
	            
	            
	            // Looked up in PendingActivity.pendingItems by safe file name; if none matches,
	            // the download still runs but its progress is not recorded.
	            PendingVideo pendingVideo = findPendingVideo();
	           
	            if (pendingVideo != null) {
	            	// May store -1 when the server sends no length.
	            	pendingVideo.totalBytes = contentLength;
	            }

	            // download the file
	            InputStream input = new BufferedInputStream(url.openStream());
	            
	            // Output stream
	            
	            new File(Environment.getExternalStorageDirectory()+ File.separator + Utils.getDownloadFolder(context)).mkdirs();
	            
	            // Saved to external storage / download folder / fileName; the mkdirs call above
	            // makes sure the folder exists.
	            OutputStream output = new FileOutputStream(Environment.getExternalStorageDirectory() + File.separator + Utils.getDownloadFolder(context)+ File.separator + fileName);

	            // Reads up to 1024 bytes at a time; total is a long, so counts past 2 GB do not
	            // overflow.
	            byte data[] = new byte[1024];

	            long total = 0;

	            while (true) {
	            	if (paused){
	            		Thread.sleep(500);
	                    continue;
	            	}
	            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
	            		Thread.sleep(0);
	            	}
	                int read = input.read(data);

	                // The streams are flushed and closed only on this normal end of input.
	                if (read == -1) { // finished, no more bytes to read.
	                	output.flush();
	                    output.close();
	                    input.close();
	                	break;
	                }


	            	total += read;
	            	
	            	
	            	if (pendingVideo != null) {
	            		// A running total, for example 1024 then 2048, which progress displays can
	            		// compare with totalBytes.
	            		pendingVideo.downloadedBytes = total;
	            	}
	                output.write(data, 0, read);
	            }
	            
	        } catch (Exception e) {
	            e.printStackTrace();
	            // Any failure deletes the partial file and returns the exception text, which
	            // onPostExecute treats as an error.
	            new File(Environment.getExternalStorageDirectory() + File.separator + Utils.getDownloadFolder(context) + File.separator + fileName).delete();
	            return e.toString(); }
	        return null;
	    }

		@Override
	    protected void onPostExecute(String error) {
	        super.onPostExecute(error);
	        if (error != null) {
	            Toast.makeText(context, context.getString(R.string.download_failed).replace("Video_Name", fileName), Toast.LENGTH_LONG).show();
	        }
	        
            // Runs on both success and failure, so a finished task never stays in activeDownloads.
            activeDownloads.remove(fileName);
	    }
		
		/**
		 * A linear search that returns the first item whose safe name equals fileName, or null.
		 */
		private PendingVideo findPendingVideo() {
			for (int i = 0; i < PendingActivity.pendingItems.size(); i++) {
				PendingVideo item = (PendingVideo) PendingActivity.pendingItems.get(i);
				if (item.fileNameSafe().equals(fileName)) {
					return item;
				}
			}
			return null;
		}
	}

}
