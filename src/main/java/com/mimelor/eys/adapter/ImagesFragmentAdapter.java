/*
 * Feeds a ViewPager with ImagesFragment pages. Each fragment receives the whole URL array, its own
 * position, the layout size and the click flag. The page count is fixed from the array length at
 * construction. getItemPosition reports POSITION_NONE, so notifyDataSetChanged makes the pager
 * drop and rebuild every page.
 */
package com.mimelor.eys.adapter;

import android.database.DataSetObserver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.mimelor.eys.fragments.ImagesFragment;
import com.mimelor.utils.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImagesFragmentAdapter extends FragmentPagerAdapter {

	public final static int MAX_IMAGES_FOR_GALLERY = 5;

	private int mCount = 0;
	private String[] arrImageUrls;
	private boolean allowImageClick;
	private final int mImageLayoutWidth;
	private final int mImageLayoutHeight;

	private Logger LOG = LoggerFactory.getLogger(getClass());

	public ImagesFragmentAdapter(FragmentManager fm, String[] arrUrls,
			boolean allowImageClick, int imageLayoutWidth, int imageLayoutHeight) {
		super(fm);
		arrImageUrls = arrUrls;
		// arrUrls must not be null, because its length is read here; the count is not recomputed
		// afterwards.
		mCount = arrImageUrls.length;
		this.allowImageClick = allowImageClick;
		this.mImageLayoutWidth = imageLayoutWidth;
		this.mImageLayoutHeight = imageLayoutHeight;
	}

	@Override
	public Fragment getItem(int position) {
		ImagesFragment imageFragment = null;
		try {
			imageFragment = new ImagesFragment();
			imageFragment.setImagesLayoutParams(this.mImageLayoutWidth,
					this.mImageLayoutHeight);
			// The fragment gets the full array plus its index, so it chooses its own URL.
			imageFragment.setInfo(arrImageUrls, position, allowImageClick);
		} catch (Exception e) {
			// Exceptions are logged rather than thrown, so the returned fragment may be null or
			// only partly configured.
			Utils.printException(e, LOG);
		}
		return imageFragment;
	}

	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public int getItemPosition(Object object) {
		// Every existing item is reported as gone, which forces all pages to be recreated on each
		// data change.
		return POSITION_NONE;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// A null observer is ignored instead of being passed on to the superclass.
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}
}
