/*
 * Lists the files in the external-storage download folder, newest first, together with downloads
 * still recorded in PendingActivity.pendingItems, and lets the user play, delete, pause, resume or
 * cancel them. loadDownloads builds the list once. A handler task then polls every 300 ms, copies
 * byte counts from each PendingVideo into the matching DownloadItem in DownloadsAdapter.items, and
 * drops finished entries from the pending list. Menu actions work on those same static lists and
 * on MainActivity.activeDownloads, which maps file names to running DownloadTask objects, so all
 * three stay keyed by fileNameSafe.
 */
package com.renvinia;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.actionbarsherlock.app.SherlockActivity;
import com.appnext.appnextsdk.Appnext;
import com.renvinia.adapter.DownloadsAdapter;
import com.renvinia.model.DownloadItem;
import com.renvinia.model.PendingVideo;
import com.renvinia.update.UpdateManager;
import com.renvinia.utils.Utils;
import com.renvinia.vdapp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class DownloadsActivity extends SherlockActivity {
	
	private ListView listView;
	private ArrayList downloads;
	DownloadsAdapter adapter;
	Appnext appnext;
	
	Handler handler = new Handler();
	private Runnable refreshTask;
	
	/**
	 * Matches a pending video to a listed file by its fileNameSafe name, so a partly written file
	 * already on disk is not listed twice.
	 */
	private static boolean containsDownload(PendingVideo pendingVideo, ArrayList downloads) {
		boolean contains = false;
		
		for (int i=0; i<downloads.size(); i++) {
			DownloadItem downloadItem = (DownloadItem)downloads.get(i);
			if (downloadItem.fileName.equals(pendingVideo.fileNameSafe())) {
				contains = true;
				break;
			}
		}
		
		return contains;
	}
	
	private ArrayList loadDownloads(String downloadFolder) {
		ArrayList downloads = new ArrayList();
		
		File folder = new File(downloadFolder);
		// mkdir creates only the last folder level, and listFiles returns null if the folder still
		// doesn't exist, hence the empty-array fallback below.
		if (!folder.exists()) {
			folder.mkdir();
		}
		 
		File[] listOfFiles = folder.listFiles();
		if (listOfFiles == null) {
			listOfFiles = new File[0];
		}
		
		// newest files first
		Arrays.sort(listOfFiles, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				// Comparing o2 to o1 puts larger lastModified values, the newest files, first.
				return Long.valueOf(((File) o2).lastModified()).compareTo(((File) o1).lastModified());
			}
		});
		
		for (int i = 0; i < listOfFiles.length; i++) {
			File file = listOfFiles[i];
			
			// Subfolders are skipped; only plain files become rows.
			if (file.isFile()) {
				String fileName = file.getName();
				String filePath = file.getPath();
				long fileSize = file.length();
				downloads.add(new DownloadItem(fileName, filePath, fileSize));
			}
		}
		
		// Walking the pending list backwards while inserting at index 0 leaves the pending entries
		// at the top in their original order.
		for (int i=PendingActivity.pendingItems.size() - 1; i>=0; i--) {
			PendingVideo pendingVideo = (PendingVideo)PendingActivity.pendingItems.get(i);
			
			if (!containsDownload(pendingVideo, downloads)) {
				// Size -1 marks an entry that has no file size yet; its path is built from the
				// same folder setting that onCreate uses.
				downloads.add(0, new DownloadItem(
						pendingVideo.fileNameSafe(),
						Environment.getExternalStorageDirectory().toString() + "/" + Utils.getDownloadFolder(this) + "/" + pendingVideo.fileNameSafe(),
						-1));
			}
		}
		
		return downloads;
	}
	
	/**
	 * Searching from the end returns the last pending video with that name, or -1 if there is
	 * none.
	 */
	private static int findPendingIndex(String fileNameSafe) {
		for (int i=PendingActivity.pendingItems.size() - 1; i>=0; i--) {
			PendingVideo pendingVideo = (PendingVideo)PendingActivity.pendingItems.get(i);
			
			if (pendingVideo.fileNameSafe().equals(fileNameSafe)) {
				return i;
			}
		}
		
		return -1;
	}
	
	public void showPopupMenu(final View v, final int position) {
		PopupMenu popupMenu = new PopupMenu(this, v);
		// Reads the adapter's static items, so position must be the row index in that list.
		final DownloadItem download = (DownloadItem)DownloadsAdapter.items.get(position);
	    
	    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	        @Override
	        public boolean onMenuItemClick(MenuItem item) {
	        	// Ids 1 to 4 match the ids passed to the menu add calls below.
	        	switch(item.getItemId()) {
	        	case 1:
	    			File file = new File(download.filePath);
	    			
	    			Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(file), "video/*");
	    			
	    			startActivity(intent);
	    			break;
	    		case 2:
	    			ConfirmDialog.showConfirmDialog(DownloadsActivity.this,
	    					getString(R.string.delete_dialog_title),
	    					getString(R.string.delete_dialog_text),
	    					getString(R.string.no),
	    					getString(R.string.yes),
	    					new Runnable() {
								@Override
								public void run() {
									// Runs only after the user confirms; it deletes the file and
									// its row, and cancels any running task along with its pending
									// entry.
									DownloadsAdapter adapter = (DownloadsAdapter)listView.getAdapter();
									
									File file = new File(download.filePath);
									file.delete();
									// Removes by the position captured when the menu opened, so
									// the list must not have shifted in the meantime.
									DownloadsAdapter.items.remove(position);
									adapter.notifyDataSetChanged();
									
						        	MainActivity.DownloadTask task = (MainActivity.DownloadTask) MainActivity.activeDownloads.get(download.fileName);
						        	if (task != null) {
						        		task.cancel(true);
						        		MainActivity.activeDownloads.remove(download.fileName);
						        		
						        		int index = findPendingIndex(download.fileName);
						        		if (index != -1) {
						        			PendingActivity.pendingItems.remove(index);
						        		}
						        	}
								}
							}
	    			);
	    			
	    			break;
	    			
	    		case 3:
		        	MainActivity.DownloadTask task = (MainActivity.DownloadTask) MainActivity.activeDownloads.get(download.fileName);
		        	PendingVideo pendingVideo = null;
		        	// The pending entry's paused flag is copied in first, so the toggle starts
		        	// from the state the refresh task sees.
		        	int index = findPendingIndex(download.fileName);
		        	if (index != -1) {
		        		pendingVideo = (PendingVideo)PendingActivity.pendingItems.get(index);
		        	}
		        	
		        	if (pendingVideo != null) {
		        		download.paused = pendingVideo.paused;
		        	}
		        	
		        	// Without a running task nothing is toggled, but the list is still redrawn.
		        	if (task != null) {
		        		// The task, row and pending flags are flipped together, so the refresh
		        		// task and the next menu agree; resuming clears sizeText until the next
		        		// refresh fills it in.
		        		if (download.paused) {
			        		task.paused = false;
			        		download.paused = false;
			        		download.sizeText = "";
			        		
			        		if (pendingVideo != null) {
				        		pendingVideo.paused = false;
				        	}
			        	} else {
			        		task.paused = true;
			        		download.paused = true;
			        		download.sizeText = "\u5df2\u6682\u505c";
			        		
			        		if (pendingVideo != null) {
				        		pendingVideo.paused = true;
				        	}
			        	}
		        	}
		        	
		        	((DownloadsAdapter)listView.getAdapter()).notifyDataSetChanged();
		        	
		        	break;
		        	
	    		case 4:
					final DownloadsAdapter listAdapter = (DownloadsAdapter)listView.getAdapter();
			        // The confirmation appears only for rows still downloading; the removal inside
			        // it also needs a task in activeDownloads.
			        if (download.downloading) {
			        	
			        	ConfirmDialog.showConfirmDialog(DownloadsActivity.this,
		    					getString(R.string.cancel_downloading_dialog_title),
		    					getString(R.string.cancel_downloading_dialog_text),
		    					getString(R.string.no),
		    					getString(R.string.yes),
		    					new Runnable() {
									@Override
									public void run() {
										MainActivity.DownloadTask task = (MainActivity.DownloadTask) MainActivity.activeDownloads.get(download.fileName);
							        	if (task != null) {
							        		task.cancel(true);
							        		MainActivity.activeDownloads.remove(download.fileName);
							        		
							        		int index = findPendingIndex(download.fileName);
							        		if (index != -1) {
							        			PendingActivity.pendingItems.remove(index);
							        		}
							        		
							        		File file = new File(download.filePath);
							        		file.delete();
							        		// items is reached through the instance here, but it
							        		// is the same static list used everywhere else.
							        		listAdapter.items.remove(position);
							        		listAdapter.notifyDataSetChanged();
							        	}
									}
								}
		    			);
			        }
			        
			        break;
	        	}
	        	
	            return true;
	        }
	    });
	    
	    // Play and delete are offered only for rows that are not downloading; pause or resume and
	    // cancel are offered only for rows that are.
	    if (!download.downloading) {
	    	popupMenu.getMenu().add(0, 1, 0, R.string.play);
	    	popupMenu.getMenu().add(0, 2, 0, R.string.delete_video);
	    }
	    
	    PendingVideo pendingVideo = null;
	    int index = findPendingIndex(download.fileName);
	    if (index != -1) {
	    	pendingVideo = (PendingVideo)PendingActivity.pendingItems.get(index);
	    }
	    
	    // Syncs the pause state before choosing between the pause and resume labels.
	    if (pendingVideo != null) {
	    	download.paused = pendingVideo.paused;
	    }
	    
	    if (download.downloading) {
	    	if (!download.paused) {
	    		popupMenu.getMenu().add(0, 3, 0, R.string.pause);
	    	} else {
	    		popupMenu.getMenu().add(0, 3, 0, R.string.resume);
	    	}
	    	popupMenu.getMenu().add(0, 4, 0, R.string.cancel_download);
	    }
	    
	    popupMenu.show();
	}
	
	@Override
	public void onBackPressed() {
		// While the ad bubble is visible, back hides it only when the update setting is "1" and
		// otherwise does nothing; with no bubble, back leaves the screen.
		if (appnext != null && appnext.isBubbleVisible()) {
			if (UpdateManager.hideAdsDownloadByBack.equals("1")) {
				appnext.hideBubble();
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloads_activity);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		listView = (ListView) findViewById(R.id.lvList);
		String downloadFolder = Environment.getExternalStorageDirectory().toString() + "/" + Utils.getDownloadFolder(this);
		this.downloads = loadDownloads(downloadFolder);
		
		adapter = new DownloadsAdapter(this, this, this.downloads);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener () {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				showPopupMenu(view, position);
			}
		});
		
		// refreshes the progress of pending downloads every 300 ms
        refreshTask = new Runnable() {
	        @Override
	        public void run() {
	        	// Iterates backwards so removing a finished entry at i doesn't skip the next one.
	        	for (int i=PendingActivity.pendingItems.size() - 1; i>=0; i--) {
	        		PendingVideo pendingVideo = (PendingVideo)PendingActivity.pendingItems.get(i);
	        		
	        		DownloadItem downloadItem = null;
	        		for (int j=0; j<DownloadsAdapter.items.size(); j++) {
	        			DownloadItem candidate = (DownloadItem)DownloadsAdapter.items.get(j);
	        			if (candidate.fileName.equals(pendingVideo.fileNameSafe())) {
	        				downloadItem = candidate;
	        				break;
	        			}
	        		}
	        		
	        		if (downloadItem != null) {
		        		// Equal byte counts mean the download is finished: the row stops showing
		        		// as downloading, and the pending entry is dropped so later ticks ignore
		        		// it.
		        		if (pendingVideo.downloadedBytes == pendingVideo.totalBytes) {
		        			downloadItem.downloading = false;
		        			downloadItem.sizeText = "\u4E0B\u8F7D\u5B8C\u6210\uFF1A" + Utils.formatFileSize(pendingVideo.totalBytes);
		        			
		        			PendingActivity.pendingItems.remove(i);
		        		} else {
		        			downloadItem.downloading = true;
		        			
		        			// Float division gives the percentage, for example 512 of 2048 bytes
		        			// gives 25; a negative result from negative counts is clamped to 0.
		        			int progress = (int)(((float)pendingVideo.downloadedBytes / pendingVideo.totalBytes) * 100);
		        			if (progress < 0) progress = 0;
		        			
		        			long bytes = pendingVideo.downloadedBytes;
		        			if (bytes < 0) bytes = 0;
		        			
		        			downloadItem.progress = progress;
		        			if (!pendingVideo.paused) {
		        				downloadItem.sizeText = "\u4E0B\u8F7D " + Utils.formatFileSize(bytes) + "/" + Utils.formatFileSize(pendingVideo.totalBytes) + " (" + progress + "%)";
		        			} else {
		        				downloadItem.sizeText = "\u5df2\u6682\u505c";
		        			}
		    			}
	        		}
	    		}
	        	
	        	adapter.notifyDataSetChanged();
	            // Reschedules itself every 300 ms until onDestroy removes the callback.
	            handler.postDelayed(this, 300);
	        }
        };
        
        // The first refresh runs 100 ms after creation.
        handler.postDelayed(refreshTask, 100);
        
        appnext = new Appnext(this);
		appnext.setAppID("YOUR_APPNEXT_APP_ID");
		appnext.showBubble();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the refresh loop so it no longer touches the adapter once the activity is gone.
		handler.removeCallbacks(refreshTask);
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
	    switch(item.getItemId()){
	    case android.R.id.home:
	        finish();
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);   
	    }
	}

}
