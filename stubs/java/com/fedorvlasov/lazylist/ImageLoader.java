// Stand-in for LazyList's com.fedorvlasov.lazylist.ImageLoader: hands each image on to Universal
// Image Loader, cached in memory and on disc.
package com.fedorvlasov.lazylist;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

public class ImageLoader {

	private final com.nostra13.universalimageloader.core.ImageLoader mLoader =
			com.nostra13.universalimageloader.core.ImageLoader.getInstance();
	private final DisplayImageOptions mOptions =
			new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();

	public ImageLoader(Context context) {
		if (!mLoader.isInited())
			mLoader.init(ImageLoaderConfiguration.createDefault(context));
	}

	/** Shows the image at url in imageView, decoded to about reqWidth x reqHeight. */
	public void DisplayImage(String url, ImageView imageView, final int reqWidth, final int reqHeight) {
		mLoader.displayImage(url, new ImageViewAware(imageView) {
			@Override
			public int getWidth() {
				return reqWidth;
			}

			@Override
			public int getHeight() {
				return reqHeight;
			}
		}, mOptions);
	}
}
