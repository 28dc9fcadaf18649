/*
 * Renders rows for the file list. Every row gets its name view, tagged with the file path, and a
 * size line. A completed file gets black size text, a video duration cached per path in a static
 * map, and a thumbnail from the adapter's ImageLoader. A file still downloading gets red size
 * text, a blank duration and a placeholder image. Size text comes from sizeText when it is set,
 * and otherwise from the formatted fileSize.
 */
package com.renvinia.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvinia.model.DownloadItem;
import com.renvinia.utils.ImageLoader;
import com.renvinia.utils.Utils;
import com.renvinia.vdapp.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * files list adapter on "My Files" menu
 */
public final class MyFilesAdapter extends ArrayAdapter {

	Context context;
	int layoutId = R.layout.list_view_my_files_item;
	/**
	 * All instances share this map for the life of the process. It is keyed by file path, so each
	 * file's duration is worked out once and reused as rows scroll and recycle. Nothing here ever
	 * removes an entry.
	 */
	public static LinkedHashMap<String, String> durationCache = new LinkedHashMap<String, String>();
	public ArrayList items = null;
	public ImageLoader imageLoader;

	public MyFilesAdapter(Context context, ArrayList items) {

        super(context, R.layout.list_view_my_files_item, items);
        
        this.context = context;
        // Each adapter gets its own loader, which it uses for every thumbnail it shows.
        this.imageLoader = new ImageLoader(context);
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
	    tvFileName.setTag(item.filePath); 
	    
	    // duration
	    TextView tvDuration = (TextView) rowView.findViewById(R.id.tvDuration);
	    
	    // thumbnail
	    ImageView ivThumb = (ImageView) rowView.findViewById(R.id.ivThumb);    
	    
	    // progress-size
	    TextView tvSize = (TextView) rowView.findViewById(R.id.tvSize);
	    
	    // complete download (black)
	    if (downloading == false) {

		    tvSize.setTextColor(context.getResources().getColor(R.color.black));

			// video duration
		    String duration;
		    // Only completed files are probed. Once a path is cached, its stored duration is
		    // reused even if the file at that path later changes.
		    if (durationCache.containsKey(item.filePath)) {
		    	
		    	duration = durationCache.get(item.filePath);
		    }
		    else {

			    duration = Utils.getVideoDuration(item.filePath);
			    durationCache.put(item.filePath, duration);
		    }
		    
		    tvDuration.setText(duration);

		    imageLoader.displayImage(item.filePath, ivThumb);	    	
	    }
	    else {

	    	// downloading (red)
		    tvSize.setTextColor(Color.RED);
		    // A recycled row may last have shown a finished file, so its duration and thumbnail
		    // are reset here.
		    tvDuration.setText("");
		    ivThumb.setImageResource(R.drawable.image_loading);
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
