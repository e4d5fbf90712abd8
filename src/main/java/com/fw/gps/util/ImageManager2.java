package com.fw.gps.util;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * Loads remote images into views through the ImageLoader that Application configures, with
 * memory and disc cache. The view's tag is set to the url it shows.
 */
public class ImageManager2 {
	private static ImageManager2 instance = new ImageManager2();

	public static ImageManager2 from(Context context) {
		return instance;
	}

	/** defaultResId shows while loading and on failure; 0 = none. */
	public void displayImage(ImageView imageView, String url, int defaultResId) {
		imageView.setTag(url);
		DisplayImageOptions options = new DisplayImageOptions.Builder().showStubImage(defaultResId)
				.showImageForEmptyUri(defaultResId).showImageOnFail(defaultResId)
				.cacheInMemory(true).cacheOnDisc(true).build();
		ImageLoader.getInstance().displayImage(url, imageView, options);
	}

	/** The loader already scales to the view's size. */
	public void displayImage(ImageView imageView, String url, int defaultResId, int width, int height) {
		displayImage(imageView, url, defaultResId);
	}

	/** A content Uri of the cached file of url, or null if it is not cached. */
	public Uri getUri(Context context, String url) {
		if (url == null) {
			return null;
		}
		File file = ImageLoader.getInstance().getDiscCache().get(url);
		if (file == null || !file.exists()) {
			return null;
		}
		return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
	}
}
