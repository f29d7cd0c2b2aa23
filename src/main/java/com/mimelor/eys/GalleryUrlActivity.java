/*
 * Shows a full-screen, swipeable gallery of images whose URLs arrive as an intent extra,
 * optionally opened at a given index. In onCreate it sets up the action bar, reads the extras,
 * then binds an image adapter to the pager. A dot indicator is shown only for more than one image.
 * A "current/total" counter is updated as pages change. A custom action-bar view supplies back
 * controls that finish the activity.
 */
package com.mimelor.eys;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.mimelor.eys.adapter.ImagesFragmentAdapter;
import com.mimelor.utils.TextViewPlus;
import com.viewpagerindicator.CirclePageIndicator;

public class GalleryUrlActivity extends SherlockFragmentActivity{
	/**
	 * Each key is the class's simple name plus a suffix; callers put a String array of image URLs
	 * under the first key and an int start index under the second.
	 */
	public static final String GALLERY_URLS_ARRAY_PARAMS_KEY = GalleryUrlActivity.class.getSimpleName() + ":CampaignId";
	public static final String GALLERY_IMAGE_POSITION_PARAMS_KEY = GalleryUrlActivity.class.getSimpleName() + ":ImagePosition";

	private ImagesFragmentAdapter mImagesFragmentAdapter;
	private ViewPager mGalleryPager;

	private String [] arrImageUrls;
	private CirclePageIndicator mIndicatorPager;
	private TextViewPlus mTotalImages;
	/**
	 * -1 means no start index was passed, so the pager stays on its first page.
	 */
	private int mImagePosition = -1;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// API 11 and later use the native action bar; older devices use the library's bar, whose
		// background colour is set here by hand.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getWindow().requestFeature(android.view.Window.FEATURE_ACTION_BAR);
			requestWindowFeature(android.view.Window.FEATURE_INDETERMINATE_PROGRESS); 
		} else {
			requestWindowFeature(android.view.Window.FEATURE_ACTION_BAR);
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar_end_color)));
		}
		// A result of 0 means the platform has no such id, so the library's own title id is used
		// instead.
		int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		if (titleId == 0) {
			titleId = R.id.abs__action_bar_title;
		}
		TextView acTitleTextView = (TextView) findViewById(titleId);
		acTitleTextView.setTextColor(getResources().getColor(R.color.white));
		
		getSupportActionBar().show();
		// The content view is set only after the window features are requested, since features
		// must be requested before content is added.
		setContentView(R.layout.gallery_url_pager);
		
		getSupportActionBar().setTitle("");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		if(getIntent()!=null && getIntent().getExtras()!=null){
			Bundle bundle = getIntent().getExtras();
			if(bundle.containsKey(GALLERY_URLS_ARRAY_PARAMS_KEY)){
				arrImageUrls = bundle.getStringArray(GALLERY_URLS_ARRAY_PARAMS_KEY);
			}
			
			if(bundle.containsKey(GALLERY_IMAGE_POSITION_PARAMS_KEY)){
				mImagePosition = bundle.getInt(GALLERY_IMAGE_POSITION_PARAMS_KEY);
			}
		}
		
		mGalleryPager = (ViewPager) findViewById(R.id.pagGalleryImage);
		mIndicatorPager = (CirclePageIndicator) findViewById(R.id.indGalleryImage);
		mTotalImages = (TextViewPlus) findViewById(R.id.totalImages);
		
		// With no URL array the pager gets no adapter and the counter is never filled in.
		if(arrImageUrls!=null){
			mImagesFragmentAdapter = new ImagesFragmentAdapter(getSupportFragmentManager(),arrImageUrls,false,0,0);
			mGalleryPager.setAdapter(mImagesFragmentAdapter);
			// A single image gets no indicator; the indicator is bound to the pager and sized to
			// the image count only when there are two or more.
			if(arrImageUrls.length>1){
				mIndicatorPager.setVisibility(View.VISIBLE);
				mIndicatorPager.setViewPager(mGalleryPager);
				mIndicatorPager.setMaxIndicatorNumber(arrImageUrls.length);
			}
			if(mImagePosition != -1){
				mGalleryPager.setCurrentItem(mImagePosition);
			}
		}
		
		// The indicator relays page changes to this listener once it is bound to the pager, which
		// only happens for more than one image. The counter is rebuilt from the zero-based
		// position, so position 2 of 5 shows "3/5".
		final ViewPager.OnPageChangeListener myListener = new ViewPager.OnPageChangeListener(){
			
			@Override
			public void onPageSelected(int position) {
				String s = "the position :" + position;
				mTotalImages.setText((position+1)+"/"+arrImageUrls.length);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) { 
				String s = "the position :" + position + "- positionOffset:"+positionOffset+" -positionOffsetPixels:"+positionOffsetPixels;
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				String s = "the state :" + state;
			}
		};
		mIndicatorPager.setOnPageChangeListener(myListener);
		
		
		// Only the custom view is shown, replacing the title and home icon, so navigation goes
		// through the inflated back controls.
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		LayoutInflater inflater =  (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout bar = (RelativeLayout)inflater.inflate(R.layout.actionbar_fragment_activity_view, null);
		
		// The back icon and the cancel text both just close the activity.
		final ImageButton btnBack = (ImageButton) bar.findViewById(R.id.actionbar_left_menu_btn);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView txtRight = (TextView) bar.findViewById(R.id.actionbar_right_menu_tv);
	    txtRight.setVisibility(View.INVISIBLE);

		final TextView btnBackText= (TextView) bar.findViewById(R.id.actionbar_left_cancel_btn);
		btnBackText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// The initial counter treats a missing (-1) or zero start index as the first image. For
		// example, -1 with 4 URLs gives "1/4", while 2 gives "3/4".
		if(arrImageUrls!=null) mTotalImages.setText(((mImagePosition<=0?1:mImagePosition+1)+"/"+arrImageUrls.length));
		
		getSupportActionBar().setCustomView(bar); 
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true; 
		}
		return super.onOptionsItemSelected(item);
	}
}
