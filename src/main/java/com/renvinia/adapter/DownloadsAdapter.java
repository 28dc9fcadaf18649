/*
 * Renders rows for downloads. Each DownloadItem's name goes into a text view that also carries the
 * file path as its tag. A finished item shows black size text and no progress bar. An item still
 * downloading shows red size text and a bar set to its progress. The size line uses sizeText when
 * it is set, and otherwise the byte count formatted by Utils.
 */
package com.renvinia.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvinia.DownloadsActivity;
import com.renvinia.model.DownloadItem;
import com.renvinia.utils.Utils;
import com.renvinia.vdapp.R;

import java.util.ArrayList;

/**
 * downloads list adapter
 */
public final class DownloadsAdapter extends ArrayAdapter {

	Context context;
	DownloadsActivity activity;
	int layoutId = R.layout.list_view_downloads_item;
	/**
	 * This field is static, so each new adapter replaces the list that every instance's getView
	 * reads. The superclass still counts the list from its own constructor.
	 */
	public static ArrayList items = null;

	public DownloadsAdapter(DownloadsActivity activity, Context context, ArrayList items) {

        super(context, R.layout.list_view_downloads_item, items);
        
        this.activity = activity;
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

	    DownloadItem item = (DownloadItem) items.get(position);

	    boolean downloading = item.downloading;
	    
	    // name
	    TextView tvFileName = (TextView) rowView.findViewById(R.id.tvFileName);
	    tvFileName.setText(item.fileName);
	    // The path is stored on the view's tag so that code holding only the row view can find the
	    // file.
	    tvFileName.setTag(item.filePath);    
	    
	    // progress-size
	    TextView tvSize = (TextView) rowView.findViewById(R.id.tvSize);
	    ProgressBar pbPercent = (ProgressBar) rowView.findViewById(R.id.pbPercent);
	    
	    // complete download (black)
	    if (downloading == false) {

		    tvSize.setTextColor(context.getResources().getColor(R.color.black));
		    pbPercent.setVisibility(View.GONE);
	    }
	    else {

	    	// downloading (red)
		    tvSize.setTextColor(Color.RED);
		    pbPercent.setVisibility(View.VISIBLE);
		    // progress is passed straight to the bar, so it must fall within the bar's range.
		    pbPercent.setProgress(item.progress);
	    }
	    
	    // fill data
	    if (item.sizeText.equals("")) {
	    	
	    	tvSize.setText( Utils.formatFileSize(item.fileSize) );
	    }
	    else {
	    	
	    	tvSize.setText( item.sizeText );
	    }

	    return rowView;
	}
}
