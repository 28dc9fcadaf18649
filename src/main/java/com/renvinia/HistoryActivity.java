/*
 * Shows the stored browsing history as a list and hands the chosen address back to the activity
 * that opened this screen. onCreate reads every row of the history query into Bookmark objects,
 * closes the cursor and the database, and binds the list to a BookmarkAdapter. Tapping a row
 * returns that row's address as the result and closes the screen; MainActivity handles it under
 * request code 2.
 */
package com.renvinia;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.renvinia.adapter.BookmarkAdapter;
import com.renvinia.db.DatabaseHelper;
import com.renvinia.model.Bookmark;
import com.renvinia.vdapp.R;

import java.util.ArrayList;

public class HistoryActivity extends SherlockFragmentActivity {

	/**
	 * The same list the adapter shows, so a click position indexes straight into it.
	 */
	ArrayList historyItems;
	private ListView listView;
	private ActionBar actionBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmarks_activity);
		
		actionBar = getSupportActionBar();
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        actionBar.setTitle(getResources().getString(R.string.history));
		
		listView = (ListView)findViewById(R.id.lvList);

		ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
        DatabaseHelper db = new DatabaseHelper(this);
        db.open();
        // Columns are looked up by name on each row: label, address and create_date.
        Cursor c = db.queryHistory();
        // moveToFirst is false on an empty result, so no Bookmark is built and the list shows
        // nothing.
        if (c.moveToFirst()){
            do {
                String title = c.getString(c.getColumnIndex("label"));
                String address = c.getString(c.getColumnIndex("address"));
                String create_date = c.getString(c.getColumnIndex("create_date"));
                bookmarks.add(new Bookmark(title, address, create_date));
            } while (c.moveToNext());
        }
        // The cursor is closed before the database it came from.
        c.close();
        db.close();
        historyItems = bookmarks;

        final BookmarkAdapter adapter = new BookmarkAdapter(HistoryActivity.this, historyItems);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id){
                Bookmark itemBookMark = (Bookmark) historyItems.get(position);
                // Only the url field goes back to the caller; title and date are for display.
                String address = itemBookMark.url;
                Intent myIntent = new Intent();
                myIntent.putExtra("address", address);
                // RESULT_OK plus the "address" extra is what makes MainActivity load the page.
                setResult(RESULT_OK, myIntent);
                finish();
            }
        });
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up finishes without setResult, so the caller gets no address and loads nothing.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item); }
    }
	
}
