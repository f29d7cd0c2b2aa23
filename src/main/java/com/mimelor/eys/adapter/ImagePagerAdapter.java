/*
 * Backs a ViewPager with one page per image URL. Each page inflates a layout, loads its URL into
 * the image view through ViewUtils, and draws its own row of dot indicators with the current
 * position marked active. The inflated layout is returned as the page key, which isViewFromObject
 * compares against and destroyItem removes from the pager.
 */
package com.mimelor.eys.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mimelor.eys.R;
import com.mimelor.utils.ViewUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImagePagerAdapter extends PagerAdapter { 
	
	private Logger LOG = LoggerFactory.getLogger(getClass());

	private Context mContext;
	private LayoutInflater mInflater;
	private String[] mImageUrls;

	public ImagePagerAdapter(Context context, String[] urls) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		// A null array becomes an empty one, so getCount returns 0 and the pager creates no pages
		// instead of failing.
		if (urls == null) {
			mImageUrls = new String[] {};
		} else {
			mImageUrls = urls;
		}
	}

	@Override
	public int getCount() {
		return mImageUrls.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The key returned by instantiateItem is the page layout itself, so a reference comparison
		// is enough to match a view to its page.
		return view == (RelativeLayout) object;
	}

	@SuppressLint("InflateParams")
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		LOG.debug("instantiateItem with position: " + position);
		// The layout is inflated without a parent, so its root gets its layout params only when it
		// is added to the ViewPager below.
		RelativeLayout rlTopImageLayout = (RelativeLayout) mInflater.inflate(
				R.layout.offers_listing_top_image_layout, null);
		ImageView imageView = (ImageView) rlTopImageLayout.findViewById(R.id.image);
		LinearLayout indicatorWrapper = (LinearLayout) rlTopImageLayout.findViewById(R.id.indicator_wrapper);
		ViewUtils.displayImage(mContext, mImageUrls[position], imageView);
		
        //Show indicator
		indicatorWrapper.removeAllViews();
        // Dots appear only when there is more than one image. Every page holds the full row. For
        // example, with 3 URLs, page 1 shows dots 0 and 2 as normal and dot 1 as active.
        if(mImageUrls.length > 1 ){
	        for(int i = 0; i < mImageUrls.length; i++) {
				ImageView ivIndicator = new ImageView(mContext);
				
				int indicatorSize = mContext.getResources().getDimensionPixelSize(R.dimen.indicator_size);
				int indicatorMargin = mContext.getResources().getDimensionPixelSize(R.dimen.indicator_margin);
				
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(indicatorSize, indicatorSize);
				lp.setMargins(indicatorMargin, indicatorMargin, indicatorMargin, indicatorMargin);
				
				ivIndicator.setLayoutParams(lp);
				
				if(i == position) {
					ivIndicator.setBackgroundResource(R.drawable.circle_indicator_active);
				} else {					
					ivIndicator.setBackgroundResource(R.drawable.circle_indicator_normal);
				}
				indicatorWrapper.addView(ivIndicator);
			}
        }
		
		((ViewPager) container).addView(rlTopImageLayout, 0);
		return rlTopImageLayout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((RelativeLayout) object);
	}

}
