/*
 * Lists the files in the download folder, newest first, and lets the user play or delete one
 * through a popup menu on tap. loadFiles turns the folder's plain files into DownloadItems, and
 * the adapter's items list is the only source for menu lookups and deletions. Each deletion
 * removes the file and the list row, then calls notifyDataSetChanged so the screen matches.
 */
package com.renvinia;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.actionbarsherlock.app.SherlockActivity;
import com.renvinia.adapter.MyFilesAdapter;
import com.renvinia.model.DownloadItem;
import com.renvinia.utils.Utils;
import com.renvinia.vdapp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class MyFilesActivity extends SherlockActivity {

	ArrayList fileItems;
	ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_files_activity);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
		
		listView = (ListView) findViewById(R.id.lvList);

		// onCreate already runs on the main thread, so this loads the list and sets the adapter
		// before the click listener is attached.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				fileItems = loadFiles(Environment.getExternalStorageDirectory().toString() + "/" + Utils.getDownloadFolder(MyFilesActivity.this));
				final MyFilesAdapter adapter = new MyFilesAdapter(MyFilesActivity.this, fileItems);
				listView.setAdapter(adapter);
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showFileMenu(view, position);
			}
		});
	
	}
	
	public final void showFileMenu(View v, final int position) {
		PopupMenu popup = new PopupMenu(MyFilesActivity.this, v);
		//keep final, is used in handler
		final DownloadItem item = (DownloadItem)((MyFilesAdapter)listView.getAdapter()).items.get(position);
		
		//register listener
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
		@Override
		public final boolean onMenuItemClick(MenuItem menuItem) {
			switch(menuItem.getItemId()) {
			// Ids 1 and 2 match the items added below: play and delete.
			case 1: 
				File file = new File(item.filePath);
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), "video/*");
				startActivity(intent);
				break;
			case 2: 
				ConfirmDialog.showConfirmDialog(MyFilesActivity.this, 
						getString(R.string.delete_dialog_title),
						getString(R.string.delete_dialog_text), 
						getString(R.string.no), 
						getString(R.string.yes), 
						new Runnable() {
					@Override
					public void run() {
						MyFilesAdapter adapter = (MyFilesAdapter)listView.getAdapter();
						File file = new File(item.filePath);
						file.delete();
						// Removes the row at the position captured when the menu opened, keeping
						// the adapter in step with the folder.
						adapter.items.remove(position);
						adapter.notifyDataSetChanged();
					}
				});
				break;
			}
			return true;
		}});
		
		//add menu items
		popup.getMenu().add(0, 1, 0, R.string.play);
		popup.getMenu().add(0, 2, 0, R.string.delete_video);
		
		popup.show();
	}

	/**
	 * Creates the folder if it is missing and returns an empty list when listFiles gives null.
	 */
	public final ArrayList loadFiles(String path) {
		
		ArrayList fileItems = new ArrayList();

		File f = new File(path);
		if (!f.exists()) {
			f.mkdir();
		}
		File[] files = f.listFiles();
		if (files == null) {
			return fileItems;
		}
		// newest first
		Arrays.sort(files, new Comparator()
		{
			@Override
			public final int compare(Object fo, Object sec) {
				// Compares the second file to the first, so the order is descending: a file
				// modified at 200 sorts before one modified at 100.
				return Long.valueOf(((File)sec).lastModified()).compareTo((((File)fo).lastModified()));
			}
		});
		for (int i=0; i < files.length; i++) {
			f = files[i];
			// Subdirectories are skipped, so only plain files become items.
			if (f.isFile()) {
				String fileName = f.getName();
				String filePath = f.getPath();
				long length = f.length();
				fileItems.add(new DownloadItem(fileName, filePath, length));
			}
		}

		return fileItems;
	}
	
	@Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        switch (item.getItemId()) {
            // Up simply finishes; this screen returns no result.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item); }
    }
}
