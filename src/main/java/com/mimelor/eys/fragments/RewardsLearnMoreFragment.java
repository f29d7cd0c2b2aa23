/*
 * Shows a rewards information page. It has a configurable description with email and phone links,
 * three detail blocks built from string resources, an optional top image loaded from a
 * server-provided URL, and buttons for FAQs, terms and contact. initializeView binds the views and
 * registers this fragment as the click listener. loadView fills the views, and onClick opens a new
 * fragment activity for whichever button was pressed.
 */
package com.mimelor.eys.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.mimelor.eys.Constants;
import com.mimelor.eys.R;
import com.mimelor.eys.MimelorFragmentActivity;
import com.mimelor.eys.MimelorViewFactory;
import com.mimelor.utils.ButtonPlus;
import com.mimelor.utils.Utils;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RewardsLearnMoreFragment extends MimelorFragment implements View.OnClickListener{
	private Logger LOG 											= LoggerFactory.getLogger(getClass());
	/**
	 * Key passed to getServerDefault to get the top image URL.
	 */
	private final String IMAGE_BASE_URL_KEY						= "CLUB313_LEARN_MORE_SCREEN_TOP_IMAGE";
	
	private TextView mBenifitsDescriptionTextView;
	private ImageView imgBig;
	private LinearLayout llDescription;
	private ButtonPlus btnFAQs;
	private ButtonPlus btnTerms;
	private ButtonPlus btnContactUs;
	
	public RewardsLearnMoreFragment() {
		super(R.layout.rewards_learn_more);
	}
	
	@Override
	protected void initializeView() {
		try {
			getView().getRootView().setBackgroundColor(getResources().getColor(R.color.listing_bg));
			setTitle(getResources().getString(R.string.app_name));
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
		
		mBenifitsDescriptionTextView = (TextView) getView().findViewById(R.id.aboutRewardsLeanMoreTextView);
		imgBig = (ImageView) getView().findViewById(R.id.imgRewardLearnMore);
		// Hidden until the image loads, so the page shows no empty image when the URL is missing
		// or loading fails.
		imgBig.setVisibility(View.GONE);
		llDescription = (LinearLayout)getView().findViewById(R.id.llRewardsLearnMoreDetails);
		btnFAQs = (ButtonPlus) getView().findViewById(R.id.btnRewardsLearnMoreViewFAQ);
		btnTerms = (ButtonPlus) getView().findViewById(R.id.btnRewardsLearnMoreSeeTerms);
		btnContactUs = (ButtonPlus) getView().findViewById(R.id.btnRewardsLearnMoreContactUs);
		
		btnFAQs.setOnClickListener(this);
		btnTerms.setOnClickListener(this);
		btnContactUs.setOnClickListener(this);
	}
	
	@Override
	protected boolean shouldLoadDatabaseIfRequired() {
		return false;
	}

	@Override
	protected void loadContentInBackground() {
	}

	@Override
	protected void loadView() {
		String aboutRewards = Constants.Defaults.LEARN_MORE_ABOUT_REWARDS.getValue(getActivity());
		// The layout's own text stays in place when the configured value is null or empty.
		if( aboutRewards != null && aboutRewards.length() > 0) {
			mBenifitsDescriptionTextView.setText(aboutRewards);
		}
		
		// The email pass must run first, because the mask form of Linkify.addLinks removes
		// existing URL spans; the pattern passes below only add spans.
		Linkify.addLinks(mBenifitsDescriptionTextView, Linkify.EMAIL_ADDRESSES);
		
		Pattern mYellowPagesPattern;
		String mYellowPagesScheme;
		
		// Three phone formats become tel: links: dddd ddd dddd, then +dd dddd dddd, then +dd
		// followed by eight digits with no inner space.
		mYellowPagesPattern = Pattern.compile("[0-9]{4} [0-9]{3} [0-9]{4}");
		mYellowPagesScheme = "tel:";
		Linkify.addLinks(mBenifitsDescriptionTextView, mYellowPagesPattern, mYellowPagesScheme);
		
		mYellowPagesPattern = Pattern.compile("\\+[0-9]{2} [0-9]{4} [0-9]{4}");
		mYellowPagesScheme = "tel:";
		Linkify.addLinks(mBenifitsDescriptionTextView, mYellowPagesPattern, mYellowPagesScheme);
		
		mYellowPagesPattern = Pattern.compile("\\+[0-9]{2} [0-9]{8}");
		mYellowPagesScheme = "tel:";
		Linkify.addLinks(mBenifitsDescriptionTextView, mYellowPagesPattern, mYellowPagesScheme);
		
		// Parsed as HTML so the string resources can carry markup in the button labels.
		btnFAQs.setText(Html.fromHtml(getString(R.string.rewards_still_have_question_text)));
		btnTerms.setText(Html.fromHtml(getString(R.string.rewards_see_term_text)));
		
		if(llDescription == null){
			llDescription = (LinearLayout) getView().findViewById(R.id.llRewardsLearnMoreDetails);
		}
		// Cleared first so that repeated loadView calls do not stack duplicate detail blocks.
		llDescription.removeAllViews();
		
		// The three blocks differ in their last constructor argument: expand text, null, or 100.
		// Only the first two get the extra bottom margin.
		MimelorViewFactory.DetailView dvFree_Hot_Promo = new MimelorViewFactory.DetailView(getActivity(), getString(R.string.rewards_benefits_title_text), 
				getString(R.string.rewards_benefits_description_text), getString(R.string.rewards_benefits_description_expand_text));
		dvFree_Hot_Promo.showTitle();
		dvFree_Hot_Promo.expendMarginBottom();
		llDescription.addView(dvFree_Hot_Promo);
		
		MimelorViewFactory.DetailView dvBecomingMemberDesc = new MimelorViewFactory.DetailView(getActivity(), getString(R.string.rewards_becoming_member_title_text), 
				getString(R.string.rewards_becoming_member_description_text), null);
		dvBecomingMemberDesc.showTitle();
		dvBecomingMemberDesc.expendMarginBottom();
		llDescription.addView(dvBecomingMemberDesc);
		
		MimelorViewFactory.DetailView dvBecomeAmember = new MimelorViewFactory.DetailView(getActivity(), getString(R.string.rewards_want_to_become_a_member_text), 
				getString(R.string.rewards_want_to_become_a_member_description_text), 100);
		dvBecomeAmember.showTitle();
		llDescription.addView(dvBecomeAmember);
		
		final String imageurl = getClientDataManager().getServerDefault(getActivity(), IMAGE_BASE_URL_KEY);
		LOG.debug("Learn more imageUrl: " + imageurl);
		// Only a null URL skips loading, and in that case the image stays hidden.
		if(imageurl != null){
			// No reset before loading, a 10 ms delay, no placeholder on failure or empty URI, and
			// caching in memory and on disk. Callbacks go through a Handler bound to the current
			// thread's looper.
			DisplayImageOptions options = new DisplayImageOptions.Builder().
					resetViewBeforeLoading(false).delayBeforeLoading(10).
					showImageOnFail(null).showImageForEmptyUri(null).
					cacheInMemory(true).cacheOnDisc(true).handler(new Handler()).build();
			
			getImageLoaderWithConfig().displayImage(imageurl, imgBig, options, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					// A failed load keeps the image hidden.
					if(imgBig != null){
						imgBig.setVisibility(View.GONE);
					}
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					LOG.info("learn more load image success");
					if(imgBig != null){
						// The image is shown and given the bitmap only after a successful load.
						imgBig.setVisibility(View.VISIBLE);
						imgBig.setImageBitmap(loadedImage);
					}
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
		}
	}

	@Override
	protected void refreshView() {
		
	}
	
	@Override
	protected boolean updateContentInBackground() {
		return false;
	}

	@Override
	protected boolean shouldUpdateContent() {
		return false;
	}

	@Override
	public void onClick(View v) {
		// Buttons are matched by identity. Contact opens ContactUsFragment with enquiry index 3;
		// FAQs and terms open WebviewFragment with their URL under weburl.
		if(v == btnContactUs){
			Bundle b = new Bundle();
			b.putInt("ContactUsFragment:EnquirySelectedIndex", 3);
			MimelorFragmentActivity.fireFragmentIntent(getActivity(), ContactUsFragment.class, b);
		}else if(v == btnFAQs){
			Bundle b = new Bundle();
			b.putString("weburl", getString(R.string.rewards_faqs_url));
			MimelorFragmentActivity.fireFragmentIntent(getActivity(), WebviewFragment.class, b);
		}else if(v == btnTerms){
			Bundle b = new Bundle();
			b.putString("weburl", getString(R.string.rewards_terms_url));
			MimelorFragmentActivity.fireFragmentIntent(getActivity(), WebviewFragment.class, b);
		}
	}
}
