/*
 * Lists the videos held in MainActivity.pendingVideos as checkable rows, with a button that flips
 * every check mark at once. Choosing the downloads menu item passes each checked video to
 * MainActivity.startDownload, adds it to the static pendingItems list, and removes it from the
 * pending map and the screen before DownloadsActivity opens.
 */
package com.renvinia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.renvinia.adapter.PendingAdapter;
import com.renvinia.model.PendingVideo;
import com.renvinia.vdapp.R;

import java.util.ArrayList;

public class PendingActivity extends SherlockActivity {
	
	private ListView listView;
	/**
	 * A copy of the pending map's values taken in onCreate; the adapter draws this list, so each
	 * removal must be followed by notifyDataSetChanged.
	 */
	private ArrayList items;
	private PendingAdapter adapter;
	
	private void moveCheckedItems(){
		// Walks from the end so that remove(i) only shifts items already visited; a forward loop
		// would skip the item after each removal.
		for (int i=items.size()-1; i>=0; --i){
			PendingVideo video = (PendingVideo) items.get(i);
			if (video.checked){
				PendingActivity.pendingItems.add(video);
				MainActivity.startDownload(video);
				items.remove(i);
				// The map is keyed by URL, so this drops the same video from MainActivity's
				// pending set.
				MainActivity.pendingVideos.remove(video.url);
				((PendingAdapter)listView.getAdapter()).notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.pending_activity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		listView = (ListView) findViewById(R.id.lvList);
				
		Button btnSelectAll = (Button)findViewById(R.id.btnSelectAll);
		btnSelectAll.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){				
				if (items.size() == 0)
					return;
	
				// The new state inverts row 0: if row 0 is unchecked every row becomes checked,
				// otherwise every row is cleared, even when the rows were mixed.
				boolean checked = !((PendingVideo)items.get(0)).checked;
				for (int i=0; i<items.size(); ++i){
					((PendingVideo)items.get(i)).checked = checked;
				}
				adapter.notifyDataSetChanged();
			}
		});
		
		items = new ArrayList(MainActivity.pendingVideos.values());
		adapter = new PendingAdapter(this, items);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
	}
	
	public static ArrayList pendingItems = new ArrayList();
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        com.actionbarsherlock.view.MenuInflater mi = getSupportMenuInflater();
        mi.inflate(R.menu.menu1, menu);
        MenuItem mnuShowPending = menu.getItem(0);
        mnuShowPending.setIcon(R.drawable.pending);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
    	switch (item.getItemId()){
	    	case android.R.id.home:
	    		finish();
	    		return true;
	    	case R.id.mnuShowDownloads:
				Intent in = new Intent(this, DownloadsActivity.class);
				// Checked items are moved and their downloads started before DownloadsActivity is
				// launched.
				moveCheckedItems();
				startActivity(in);
				return true;
    	}
    	return super.onOptionsItemSelected(item);
    }
}
