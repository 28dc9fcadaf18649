/*
 * Lists pending videos with a checkbox on each row. getView shows the title followed by the id and
 * binds the checkbox to the video's checked flag. Ticking a box writes the new state back into
 * that PendingVideo, so the selection lives in the model objects rather than in the views.
 */
package com.renvinia.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.renvinia.model.PendingVideo;
import com.renvinia.vdapp.R;

import java.util.ArrayList;

public final class PendingAdapter extends ArrayAdapter<PendingVideo> {

	Context context;
	int layoutId = R.layout.list_view_pending_item;
	public ArrayList<PendingVideo> items = null;

	public PendingAdapter(Context context, ArrayList items) {

        super(context, R.layout.list_view_pending_item, items);
        
        this.context = context;
        this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
	
		// reuse
		if (rowView == null) {

		   	// The context must be an Activity, or this cast throws.
		   	LayoutInflater inflater = ((Activity) context).getLayoutInflater();
	        rowView = inflater.inflate(layoutId, parent, false);
		}

		// data
		final PendingVideo video = items.get(position);

	    // video name
	    TextView tvVideoName = (TextView) rowView.findViewById(R.id.tvVideoName);
	    // The title and id are joined with no separator, so a title "clip" with id 12 shows
	    // "clip12".
	    tvVideoName.setText( video.title + video.id );

	    // check
	    CheckBox chkCheck = (CheckBox) rowView.findViewById(R.id.chkCheck);
	    // A recycled row still has the listener for its previous video. Removing it first stops
	    // setChecked from writing this video's state into that other object.
	    chkCheck.setOnCheckedChangeListener(null);
	    chkCheck.setChecked( video.checked );

	    chkCheck.setOnCheckedChangeListener(
		   	    
		   	    // on check action
		   	    new CompoundButton.OnCheckedChangeListener() {
		
			        @Override
			        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
			        	// Writes into the video captured when this row was bound, so the state
			        	// survives recycling.
			        	video.checked = isChecked;
			        }
		    	}
	    );

	    return rowView;
	}
}
