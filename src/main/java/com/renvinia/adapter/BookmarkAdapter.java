/*
 * Lists bookmarks. getView inflates a row or reuses a recycled one, then fills its label, address
 * and date views from the Bookmark at that position. The stored date text is turned into a Chinese
 * "… ago" phrase by toRelativeTime. Rows are read from the same list object that was handed to the
 * ArrayAdapter superclass.
 */
package com.renvinia.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renvinia.model.Bookmark;
import com.renvinia.vdapp.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class BookmarkAdapter extends ArrayAdapter<Bookmark> {

	Context context;
	int layoutId = R.layout.list_view_bookmark_item;
	/**
	 * This is the list passed to the constructor, so getView indexes the same rows that the
	 * superclass counts.
	 */
	public ArrayList<Bookmark> items = null;

	public BookmarkAdapter(Context context, ArrayList items) {
        super(context, R.layout.list_view_bookmark_item, items);
        this.context = context;
        this.items = items;
	}

	/**
	 * Parses month/day/year 24-hour text and chooses the smallest unit that fits. Each later check
	 * overwrites the earlier result, which is why the checks run from the largest unit down.
	 * Months count as 4 weeks and years as 48 weeks. For example, 100 days elapsed is not under 4
	 * weeks but is under 48 weeks, so 100 days gives 14 weeks, then 3, and the result is "3 个月前".
	 * Text that fails to parse returns the empty initial value.
	 */
	private static String toRelativeTime(String dateText) {

        String time = "";
        try {
            SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.ENGLISH);
            Date date = format.parse(dateText);

            // When the date lies in the future this is negative, so every check below passes and
            // the minute branch gives "0 分钟前".
            long elapsed = System.currentTimeMillis() - date.getTime();

			// 48 weeks
			if (elapsed >= 29030400000L) {
            	// Counts whole 336-day units. For example, 400 days gives 57 weeks, then 14, then
            	// 1 year.
            	time = (int)(((((elapsed/1000)/60)/60)/24)/7/4/12) + " 年前";
            }

            if (elapsed < 29030400000L) {
            	time = (int)(((((elapsed/1000)/60)/60)/24)/7/4) + " 个月前";
            }

            // 4 weeks
            if (elapsed < 2419200000L) {
            	time = (int)((((elapsed/1000)/60)/60)/24/7) + " 个星期前";
            }


            if (elapsed < DateUtils.WEEK_IN_MILLIS) {
            	time = (int)(((elapsed/1000)/60)/60/24) + " 天前";
            }

            if (elapsed < DateUtils.DAY_IN_MILLIS) {
            	time = (int)(((elapsed/1000)/60)/60) + " 小时前";
            }

            if (elapsed < DateUtils.HOUR_IN_MILLIS) {
            	time = (int)((elapsed/1000)/60) + " 分钟前";
            }

            if (elapsed < DateUtils.MINUTE_IN_MILLIS) {
            	time = "0 分钟前";
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return time;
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

	    Bookmark item = items.get(position);

	    // fill row data
	    ((TextView) rowView.findViewById(R.id.tvLabel)).setText(item.title);
	    ((TextView) rowView.findViewById(R.id.tvAddress)).setText(item.url);
	    ((TextView) rowView.findViewById(R.id.tvDate)).setText(toRelativeTime(item.date));

	    return rowView;
	}
}
