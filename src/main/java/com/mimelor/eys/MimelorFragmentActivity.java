/*
 * Hosts one support-library fragment chosen at launch and sets up the action bar to match it.
 * Internal callers use the static launch helpers, which store the fragment's class name in the
 * intent extras. Without that name, onCreate checks the intent data for a reset-password link and
 * takes a token from its last path segment. It then inflates a custom bar, sets buttons, labels
 * and logo per fragment class, and creates the fragment by reflection with the extras as
 * arguments. The fragment is added under a tag equal to this activity's simple name, which onKeyUp
 * uses to find it again.
 */
package com.mimelor.eys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.mimelor.eys.fragments.CampaignTypeSelectFragment;
import com.mimelor.eys.fragments.CategorySelectFragment;
import com.mimelor.eys.fragments.CouponDetailsFragment;
import com.mimelor.eys.fragments.CouponHistorySelectFragment;
import com.mimelor.eys.fragments.DownloadedCouponFragment;
import com.mimelor.eys.fragments.EventDetailsFragment;
import com.mimelor.eys.fragments.FollowFragment;
import com.mimelor.eys.fragments.MerchantFragment;
import com.mimelor.eys.fragments.MerchantSelectFragment;
import com.mimelor.eys.fragments.OfferDetailsFragment;
import com.mimelor.eys.fragments.OffersListingFragment;
import com.mimelor.eys.fragments.OrganiserSelectFragment;
import com.mimelor.eys.fragments.RedeemCouponFragment;
import com.mimelor.eys.fragments.ResetPasswordFragment;
import com.mimelor.eys.fragments.RewardsLearnMoreFragment;
import com.mimelor.eys.fragments.RewardsListingFragment;
import com.mimelor.eys.fragments.SignUpFragment;
import com.mimelor.eys.fragments.SignUpTermsAndCondsFragment;
import com.mimelor.eys.fragments.SigninFragment;
import com.mimelor.eys.fragments.SortFilterSelectFramgent;
import com.mimelor.eys.fragments.MimelorFragment;
import com.mimelor.utils.TrackingUtils;
import com.mimelor.utils.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MimelorFragmentActivity extends MimelorActivity {
	
	/**
	 * Extras key for the fully qualified fragment class name, written by both launch helpers and
	 * read back in onCreate.
	 */
	private static final String FCLASS = "fclass";

	private Logger LOG = LoggerFactory.getLogger(getClass());
	/**
	 * Custom action bar view, null until onCreate inflates it; the select-fragment branch replaces
	 * it with a different layout.
	 */
	private RelativeLayout bar;
	/**
	 * Taken from the default bar layout and kept even when the select branch swaps in another
	 * layout for bar.
	 */
	private TextView btnRight;
	
	public static void fireFragmentIntent(Activity activity, Class<?> fragClass, Bundle args) {
		Intent intent = new Intent(activity, MimelorFragmentActivity.class);
		if (args != null) intent.putExtras(args);
		// Put after the caller's args, so an args entry under the same key is overwritten by the
		// class name.
		intent.putExtra(FCLASS, fragClass.getName());
		activity.startActivity(intent);
	}
	
	public static void fireFragmentIntentForResult(Fragment fragment, Class<?> fragClass, Bundle args, int code) {
		Intent intent = new Intent(fragment.getActivity(), MimelorFragmentActivity.class);
		if (args != null) intent.putExtras(args);
		intent.putExtra(FCLASS, fragClass.getName());
		// Starting through the fragment sends the result and request code back to that fragment's
		// onActivityResult.
		fragment.startActivityForResult(intent, code);
	}
	
	@SuppressLint("InflateParams")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// A copy so the reset token can be added without touching the intent's own extras; b is
		// never null after this line.
		Bundle b = new Bundle();
		Bundle extras = getIntent().getExtras();
		if (extras != null) b.putAll(extras);
		
		// not null if called internally
		String fClazz = extras != null ? extras.getString(FCLASS) : null;
		
		// possible not null if called externally
		if (fClazz == null) {
			// Deep-link path: the scheme must contain "eys" and the host the reset-password
			// marker, and then a last path segment such as "abc123" becomes the "token" argument.
			Uri u = getIntent().getData();
			if (u != null) {
				// A URI without host or scheme makes contains throw; the exception is logged,
				// fClazz stays null and the activity finishes below.
				try {
					LOG.debug(u.toString());
					String host = u.getHost();
					String scheme = u.getScheme();
					if (host.contains("com.mimelor.eys.forgotPassword") && scheme.contains("eys")) {
						String paramstr = u.getLastPathSegment();
						if (paramstr != null) {
							b.putString("token", paramstr);
							fClazz = ResetPasswordFragment.class.getName();
						}
					}
				} catch (Exception e) {
					Utils.printException(e, LOG);
				}
			}
		}
		// With no fragment to show there is nothing to host, so the activity closes at once.
		if (fClazz == null) {
			finish();
		} else {
			
			// Failures while building the bar are only logged; the fragment is still created and
			// added below.
			try {
				// Don't show the icon on the action bar
				getSupportActionBar().setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
				getSupportActionBar().setDisplayShowHomeEnabled(false);
				
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated with no parent because the view is handed to the action bar via
				// setCustomView at the end.
				bar = (RelativeLayout)inflater.inflate(R.layout.actionbar_fragment_activity_view, null);
				
				// Update cancel button
				TextView btnBack = (TextView) bar.findViewById(R.id.actionbar_left_cancel_btn);
				btnBack.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
				
				btnRight = (TextView) bar.findViewById(R.id.actionbar_right_menu_tv);
				
				// set cancel and done button according to the fragment
				if (fClazz.equals(DownloadedCouponFragment.class.getName())) {
					
					btnRight.setText("Done");
					hideActionbarLogo(true);
					btnRight.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Bundle b= new Bundle();
							
							b.putBoolean("INTENT_PARAM_COUPON_TYPE", false);
							
							// Done opens the home screen on My Coupons with the coupon-type flag
							// false; this activity is not finished here.
							MimelorHomeActivity.fireHomeScreenIntent(
									MimelorFragmentActivity.this, Constants.MenuType.MY_COUPONS, b);
						}
					});
					// Back is hidden, leaving Done as the only exit in the bar.
					btnBack.setVisibility(View.INVISIBLE);
					
				} else if (fClazz.equals(SigninFragment.class.getName())) {
					
					// Hidden, though it still gets a finish listener.
					btnRight.setVisibility(View.INVISIBLE);
					btnRight.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							finish();
						}
					});
					btnBack.setVisibility(View.VISIBLE);
				} else if (fClazz.equals(SignUpFragment.class.getName())) {
					
					btnRight.setText("");
					hideActionbarLogo(true);
					btnRight.setVisibility(View.INVISIBLE);
					
				} else if (fClazz.equals(RedeemCouponFragment.class.getName())) {
					
					btnRight.setText("Redeem");
					hideActionbarLogo(true);
					btnBack.setVisibility(View.VISIBLE);
					
				} else if (fClazz.equals(SignUpTermsAndCondsFragment.class.getName())) {
					
					// Only the label changes; visibility comes from the layout, and a click
					// handler only from setOnClickRightMenu.
					btnRight.setText("Agree");
					
				} else if (fClazz.equals(FollowFragment.class.getName())) {
					
					btnRight.setVisibility(View.VISIBLE);
					btnRight.setText("Done");
					btnBack.setVisibility(View.VISIBLE);
					btnBack.setText("Cancel");
					hideActionbarLogo(true);
					// Title text removed from layout so the Done and Cancel buttons stand alone.
					TextView tvTittle = (TextView)bar.findViewById(R.id.actionBarTitleTextView);
					tvTittle.setVisibility(View.GONE);
					
				} else if (fClazz.equals(EventDetailsFragment.class.getName())) {
					
					btnRight.setText("");
					btnRight.setVisibility(View.INVISIBLE);
					
				} else if (fClazz.equals(RewardsLearnMoreFragment.class.getName())) {
					
					btnRight.setVisibility(View.INVISIBLE);
					hideActionbarLogo(true);
					btnBack.setVisibility(View.VISIBLE);
					
				} else if (fClazz.equals(RewardsListingFragment.class.getName())) {
					
					hideActionbarLogo(true);
					btnRight.setVisibility(View.INVISIBLE);
					
				} else if (fClazz.equals(MerchantSelectFragment.class.getName()) 
						|| fClazz.equals(CategorySelectFragment.class.getName())
						|| fClazz.equals(CampaignTypeSelectFragment.class.getName())
						|| fClazz.equals(SortFilterSelectFramgent.class.getName())
						|| fClazz.equals(CouponHistorySelectFragment.class.getName())
						|| fClazz.equals(OrganiserSelectFragment.class.getName())) {
					
					// use select toolbar
					bar = (RelativeLayout) inflater.inflate(R.layout.actionbar_for_select_fragment_view, null);
					// bar now points at the select layout, so the back listener set on the default
					// layout's button is not part of the shown bar; this branch wires its own.
					TextView btnSelectBack = (TextView)bar.findViewById(R.id.actionbar_left_cancel_btn);
					btnSelectBack.setVisibility(View.VISIBLE);
					btnSelectBack.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					});
					
					// Looks the logo up in the new select layout; if it has none,
					// hideActionbarLogo skips it.
					hideActionbarLogo(true);
					
					TextView tvSelectTitle = (TextView)bar.findViewById(R.id.actionbar_right_menu_tv_select);
					
					if (fClazz.equals(MerchantSelectFragment.class.getName())) {
						tvSelectTitle.setText("Select a Retailer");
					} else if (fClazz.equals(CategorySelectFragment.class.getName())) {
						tvSelectTitle.setText("Select a Category");
					} else if (fClazz.equals(CampaignTypeSelectFragment.class.getName())){
						tvSelectTitle.setText("Select a Type");
					} else if (fClazz.equals(SortFilterSelectFramgent.class.getName())){
						tvSelectTitle.setText("Select a Sort Criteria");
					} else if (fClazz.equals(CouponHistorySelectFragment.class.getName())){
						tvSelectTitle.setText("Select a History Type");
					} else if (fClazz.equals(OrganiserSelectFragment.class.getName())){
						tvSelectTitle.setText("Select a Organiser");
					}
					
				} else if (fClazz.equals(OfferDetailsFragment.class.getName()) 
						||fClazz.equals(CouponDetailsFragment.class.getName())) {
					
					// GONE rather than INVISIBLE, so the button also gives up its space in the
					// bar.
					btnRight.setVisibility(View.GONE);
					
				} else if (fClazz.equals(OffersListingFragment.class.getName())) {
					
					hideActionbarLogo(true);
					btnRight.setText("");
					btnRight.setVisibility(View.INVISIBLE);
					
				} else if (fClazz.equals(MerchantFragment.class.getName())){
					
					// Shows the store-finder icon; btnRight stays visible but empty beside it.
					ImageView rightBtnIcon = (ImageView)bar.findViewById(R.id.actionbar_right_menu_icon);
					rightBtnIcon.setImageResource(R.drawable.store_finder_btn);
					rightBtnIcon.setVisibility(View.VISIBLE);
					
					btnRight.setText("");
					btnRight.setVisibility(View.VISIBLE);
					
				} else {
					
					btnRight.setText("");
					btnRight.setVisibility(View.INVISIBLE);
					
				}
				
				
				// Attaches whichever layout bar ended up holding, default or select.
				getSupportActionBar().setCustomView(bar);
				
			} catch (Exception e) {
				Utils.printException(e, LOG);
			}
			
			Class<Fragment> fragClass = null; 
			try {
				// Unchecked cast; the isAssignableFrom check rejects non-fragment classes, and
				// returning leaves the activity open with only its bar and no fragment.
				fragClass = (Class<Fragment>)Class.forName(fClazz);
				if (fragClass == null || !Fragment.class.isAssignableFrom(fragClass)) return;
			} catch (Exception e) {
				Utils.printException(e, LOG);
				return;
			}
			Fragment frag = null;
			try {
				// Needs a public no-argument constructor, otherwise the exceptions below are
				// logged and nothing is added.
				frag = fragClass.newInstance();
			} catch (InstantiationException e) {
				Utils.printException(e, LOG);
				return;
			} catch (IllegalAccessException e) {
				Utils.printException(e, LOG);
				return;
			}
			if (b != null)
				frag.setArguments(b);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// Tagged with this activity's simple name, the same tag onKeyUp looks up; the commit
			// runs asynchronously.
			ft.add(R.id.main_fragment_container,
					frag, 
					getClass().getSimpleName()).commit();
			
		}
		
	}
	
	/**
	 * Must run after bar is inflated; a layout without the logo view is silently skipped.
	 */
	private void hideActionbarLogo(boolean isHide) {
		ImageView logo = (ImageView) bar.findViewById(R.id.actionBarTitleImageView);
		if (logo != null) logo.setVisibility(isHide? View.INVISIBLE : View.VISIBLE);
	}
	

	@Override
	public void onResume() {
		try {
			// Refreshes the action bar background on every resume, before super.onResume; errors
			// are logged and resume continues.
			onChangeLocation();
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
		super.onResume();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Allow a fragment to decode the key code and action
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			try
			{
				FragmentManager fm = getSupportFragmentManager();
				// No fragment with the tag throws a NullPointerException, and a
				// non-MimelorFragment throws a ClassCastException; both are logged and the key
				// goes to super.
				MimelorFragment fragment = (MimelorFragment) fm.findFragmentByTag(getClass().getSimpleName());
				// A false from the fragment reports the key as not handled and skips the
				// activity's default back handling.
				if (!fragment.onKeyUp(keyCode, event)) return false;
			} catch (Exception e) {
				Utils.printException(e,LOG);
			}
		}
		
		return super.onKeyUp(keyCode, event);

	}
	
	void onChangeLocation() { 
		LOG.debug("On Change location");
		Utils.updateActionBarBackground(this, getSupportActionBar());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		
		case android.R.id.home:
			// Home/up closes this screen instead of navigating to a parent activity.
			finish();
			result = true;
			
			break;
		
		default:
			result = super.onOptionsItemSelected(item);
			
		}
		
		return result;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Paired with trackActivityStop in onStop so tracking sees each start and stop of the
		// screen.
		TrackingUtils.trackActivityStart(this);
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
		TrackingUtils.trackActivityStop(this);
	}
	
	/**
	 * Call this to set the onClick of the right menu button.
	 */
	public void setOnClickRightMenu(OnClickListener onClickRightMenu) {
		// btnRight is null until onCreate inflates the bar, so calls made earlier are silently
		// dropped.
		if (btnRight != null) {
			btnRight.setOnClickListener(onClickRightMenu);
		}
	}
	
	public void setActionBarLogoVisibility(boolean isVisible) {
		LOG.debug("setActionBarLogo isVisible: " + isVisible);
		// An empty title is only shown if the logo is being hidden.
		setActionBarLogoVisibility(isVisible, "");
	}
	
	public void setActionBarLogoVisibility(boolean isVisibile, String title) {
		LOG.debug("isVisibile: " + isVisibile + ", title: " + title);
		// Logo and title are swapped: showing one makes the other invisible, and the title text is
		// set only when the logo is hidden.
		if (bar != null) {
			ImageView iv = (ImageView)bar.findViewById(R.id.actionBarTitleImageView);
			TextView tvTitle = (TextView)bar.findViewById(R.id.actionBarTitleTextView);
			if (isVisibile) {
				iv.setVisibility(View.VISIBLE);
				tvTitle.setVisibility(View.INVISIBLE);
			} else {
				iv.setVisibility(View.INVISIBLE);
				tvTitle.setVisibility(View.VISIBLE);
				tvTitle.setText(title);
			}
		}
	}
	
}
