/*
 * Lists every bookmark from DatabaseHelper and returns the chosen one's address to the caller.
 * onCreate reads all rows into Bookmark objects once, closes the cursor and the database, and
 * hands the list to BookmarkAdapter. Tapping a row returns RESULT_OK with an address extra and
 * finishes.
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
import com.renvinia.model.Bookmark;
import com.renvinia.db.DatabaseHelper;
import com.renvinia.vdapp.R;

import java.util.ArrayList;

public class BookmarksActivity extends SherlockFragmentActivity {

	private ListView listView;
	private ActionBar actionBar;
	/**
	 * Raw list of Bookmark objects shared with the adapter; the click handler indexes it by list
	 * position, so its order must match the rows the adapter shows.
	 */
	ArrayList bookmarks;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmarks_activity);

		actionBar = getSupportActionBar();
		actionBar.setTitle(getResources().getString(R.string.bookmarks));

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		listView = (ListView) findViewById(R.id.lvList);

		// A local list shadows the field until it is fully filled and assigned below.
		ArrayList bookmarks = new ArrayList();
		DatabaseHelper databaseHelper = new DatabaseHelper(BookmarksActivity.this);
		databaseHelper.open();
		Cursor cursor = databaseHelper.queryBookmarks();
		// moveToFirst returns false on an empty table, which leaves the list empty.
		if (cursor.moveToFirst()) {
			do {
				// Column indexes are looked up by name on every row.
				String label = cursor.getString(cursor.getColumnIndex("label"));
				String address = cursor.getString(cursor.getColumnIndex("address"));
				String createDate = cursor.getString(cursor.getColumnIndex("create_date"));
				bookmarks.add(new Bookmark(label, address, createDate));
			} while (cursor.moveToNext());
		}
		cursor.close();
		databaseHelper.close();

		this.bookmarks = bookmarks;

		BookmarkAdapter bookmarkAdapter = new BookmarkAdapter(this, this.bookmarks);
		listView.setAdapter(bookmarkAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener () {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The Bookmark url field is what goes back as the address extra.
				String address = ((Bookmark) BookmarksActivity.this.bookmarks.get(position)).url;

				Intent i = new Intent();
				i.putExtra("address", address);
				setResult(RESULT_OK, i);
				finish();
			}

		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch(item.getItemId()){
	    case android.R.id.home:
	        finish();
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);   
	    }
	}

}
