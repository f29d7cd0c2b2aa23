/*
 * Shows a fixed array of image URLs in a Gallery, one ImageView per entry. Each view's image is
 * loaded asynchronously through the shared Universal Image Loader instance, using display options
 * built once in the constructor. getView creates a new ImageView on every call instead of reusing
 * convertView, then starts the load and returns the view at once.
 */
package com.mimelor.eys.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mimelor.eys.R;

public class ImageGallaryAdater extends BaseAdapter {

	private Context mContext;
	private String[] lstUrls;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mLoaderOptions;

	public ImageGallaryAdater(Context context, String[] lstUrls) {
		mContext = context;
		this.lstUrls = lstUrls;
		mImageLoader = ImageLoader.getInstance();
		// The same default drawable is shown while loading, when the URL is empty or null, and
		// when loading fails; loaded images are cached in memory and on disk.
		mLoaderOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.n_image_default)
				.showImageForEmptyUri(R.drawable.n_image_default)
				.showImageOnFail(R.drawable.n_image_default).cacheInMemory()
				.cacheOnDisc().build();
	}

	@Override
	public int getCount() {
		// The array is stored exactly as it was passed in, so it must not be null; the count is
		// simply its length.
		return lstUrls.length;
	}

	@Override
	public String getItem(int position) {
		return lstUrls[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String url = getItem(position);
		ImageView imageView = new ImageView(mContext);
		Gallery.LayoutParams imageLayoutParams = new Gallery.LayoutParams(
				Gallery.LayoutParams.MATCH_PARENT,
				Gallery.LayoutParams.MATCH_PARENT);
		imageView.setLayoutParams(imageLayoutParams);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		// The load runs asynchronously, so the view is returned right away showing the stub
		// drawable, and the image is filled in later.
		mImageLoader.displayImage(url, imageView, mLoaderOptions);
		return imageView;
	}

}
