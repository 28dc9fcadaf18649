/*
 * Sets an ImageView to a mini thumbnail taken from a video file, or to the loading placeholder
 * when none can be made.
 */
package com.renvinia.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.renvinia.vdapp.R;

/**
 * thumbnails of video files
 */
public final class ImageLoader {

	public ImageLoader(Context context) {
	}

	public void displayImage(String path, ImageView imageView) {
		Bitmap thumb = null;
		try {
			// Any exception while making the thumbnail leaves thumb null, so a bad path or an
			// unreadable file gets the placeholder rather than an error.
			thumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
		} catch (Exception e) {
		}
		if (thumb != null) {
			imageView.setImageBitmap(thumb);
		} else {
			imageView.setImageResource(R.drawable.image_loading);
		}
	}
}
