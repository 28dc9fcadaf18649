/*
 * Shows a form prefilled from the label and address intent extras, in which only the label can be
 * edited, and saves the pair as a bookmark. OK trims both fields and does nothing if either is
 * empty. Otherwise it inserts the bookmark with a timestamp through DatabaseHelper and returns
 * RESULT_OK with result set to "1". Cancel returns RESULT_CANCELED.
 */
package com.renvinia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.renvinia.db.DatabaseHelper;
import com.renvinia.vdapp.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AddToBookmarksActivity extends SherlockFragmentActivity {

	EditText labelInput;
	EditText addressInput;

	ActionBar actionBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_to_bookmarks_activity);

		String label = getIntent().getStringExtra("label");
		String address = getIntent().getStringExtra("address");

		actionBar = getSupportActionBar();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		actionBar.setTitle(getResources().getString(R.string.addtobookmarks));

		labelInput = (EditText) findViewById(R.id.etLabel);
		addressInput = (EditText) findViewById(R.id.etAddress);

		// The address comes from the caller and cannot be edited, so OK is blocked only by a blank
		// label or a missing address extra.
		addressInput.setEnabled(false);

		labelInput.setText(label);
		addressInput.setText(address);

		final Button btnOK = (Button) findViewById(R.id.btnOK);
		final Button btnCancel = (Button) findViewById(R.id.btnCancel);

		btnOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String label = labelInput.getText().toString().trim();
				String address = addressInput.getText().toString().trim();

				// Returning here keeps the screen open with no message when either field is empty
				// or whitespace only.
				if (label.equals("") || address.equals(""))
					return;

				DatabaseHelper databaseHelper = new DatabaseHelper(AddToBookmarksActivity.this);
				// The helper is opened and closed around the single insert.
				databaseHelper.open();
				// Creation time as text in MM/dd/yyyy HH:mm:ss form, using the default locale,
				// stored with the bookmark.
				String createDate = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(Calendar.getInstance().getTime());
				databaseHelper.insertBookmark(label, address, createDate);
				databaseHelper.close();

				Intent intent = new Intent();
				intent.putExtra("result", "1");
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch(item.getItemId()){
	    case android.R.id.home:
	        // The home button finishes without setting a result, so the caller receives Android's
	        // default RESULT_CANCELED.
	        finish();
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);   
	    }
	}

}
