/*
 * Shows one image from an array of URLs as a single page, centred in a full-size LinearLayout, and
 * can open a gallery activity with the whole array when tapped. Callers configure it through
 * setInfo and setImagesLayoutParams before its view is created. onSaveInstanceState and onCreate
 * carry the URL array and the position across recreation. The image shows a default drawable until
 * Universal Image Loader loads the URL at the stored position, and the same drawable is shown for
 * an empty URI or a failed load.
 */
package com.mimelor.eys.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.mimelor.eys.GalleryUrlActivity;
import com.mimelor.eys.R;

public final class ImagesFragment extends Fragment
{
	/**
	 * URLs for the whole gallery; mImagePosition indexes the one this page shows.
	 */
	private String[] arrImageUrls;
	private ImageLoader mImageLoader;
	private int mImagePosition;
	private DisplayImageOptions mLoaderOptions;
	private static final String KEY_IMAGE_URLS_ID = "ImagesFragment:ImageUrl";
	private static final String KEY_IMAGE_POSITION = "ImagesFragment:ImagePosition";
	/**
	 * Explicit image size in pixels, used only when both values are positive.
	 */
	private int mImageLayoutWidth;
	private int mImageLayoutHeight;
	private boolean isAllowClick;
	/** Empty constructor as per the Fragment documentation */
	public ImagesFragment()
	{
	}
	
	/**
	 * Takes effect only if called before onCreateView, the only place these sizes are read.
	 */
	public void setImagesLayoutParams(int mImageWidth, int mImageHeight) {
		this.mImageLayoutWidth = mImageWidth;
		this.mImageLayoutHeight = mImageHeight;
	}
	
	/**
	 * Must be called before the view is created, because the array and position are read when the
	 * image and its click handler are built; isAllowClick decides whether a listener is attached
	 * at all.
	 */
	public void setInfo(String[] arrImageUrls, int mImagePosition, boolean isAllowClick) {
		this.arrImageUrls = arrImageUrls;
		this.mImagePosition = mImagePosition;
		this.isAllowClick = isAllowClick;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		if (savedInstanceState != null)
		{
			// Each key is checked separately, so a value set through setInfo remains when the
			// bundle lacks that key.
			if (savedInstanceState.containsKey(KEY_IMAGE_URLS_ID))
			{
				arrImageUrls = savedInstanceState.getStringArray(KEY_IMAGE_URLS_ID);
			}
			if (savedInstanceState.containsKey(KEY_IMAGE_POSITION))
			{
				mImagePosition = savedInstanceState.getInt(KEY_IMAGE_POSITION);
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		ImageView image = new ImageView(getActivity());
		image.setImageResource(R.drawable.n_image_default);
		LinearLayout.LayoutParams layoutParams;
		// A non-positive width or height falls back to full width with wrap-content height; for
		// example, 0 x 300 uses MATCH_PARENT by WRAP_CONTENT.
		if(mImageLayoutWidth > 0 && mImageLayoutHeight >0) {
			layoutParams = new LinearLayout.LayoutParams(mImageLayoutWidth,mImageLayoutHeight);
		} else {
			layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		
        image.setAdjustViewBounds(true);
		image.setLayoutParams(layoutParams);
		
		if(isAllowClick) {
			image.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), GalleryUrlActivity.class);
					// The array goes under the "CampaignId" extra key, and the position goes
					// beside it, so the gallery can open at the image that was tapped.
					intent.putExtra("GalleryUrlActivity:CampaignId", arrImageUrls);
					intent.putExtra("GalleryUrlActivity:ImagePosition", mImagePosition);
					getActivity().startActivity(intent);
				}
			});
		}
		// The shared loader is initialised with a default configuration each time a view is built,
		// and then used.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity()).build();
		ImageLoader.getInstance().init(config);
		mImageLoader = ImageLoader.getInstance();
		
		mLoaderOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().showImageForEmptyUri(R.drawable.n_image_default).showImageOnFail(R.drawable.n_image_default).build();
		// Precondition: the array is set and the position lies within its bounds.
		mImageLoader.displayImage(arrImageUrls[mImagePosition], image, mLoaderOptions);
		
		// The centred full-size wrapper keeps a fixed-size image in the middle of the page.
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		layout.setGravity(Gravity.CENTER);
		layout.addView(image);
		return layout;

	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putStringArray(KEY_IMAGE_URLS_ID, arrImageUrls);
		outState.putInt(KEY_IMAGE_POSITION, mImagePosition);
	}

}
