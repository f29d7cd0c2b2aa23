/*
 * Pager adapter that holds one page, whose fragment is chosen from the menu type given at
 * construction. getItem picks a fragment class and fills an argument bundle with a per-screen
 * SLEEP_TIME and screen-specific keys. It then merges in the caller's extras and attaches the menu
 * type before handing the bundle to the fragment. Screens that need a signed-in user or a club
 * member hand out sign-in fragments instead, and several of them record the requested menu type
 * under PENDING_REQUESTED_MENUTYPE.
 */
package com.mimelor.eys;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.mimelor.SClientManager;
import com.mimelor.eys.fragments.ClubSignInFragment;
import com.mimelor.eys.fragments.ConnectWithUsFragment;
import com.mimelor.eys.fragments.ContactUsFragmentVietRF;
import com.mimelor.eys.fragments.EditProfileFragment;
import com.mimelor.eys.fragments.EventListingFragment;
import com.mimelor.eys.fragments.LocationFragment;
import com.mimelor.eys.fragments.LocationSelectFragment;
import com.mimelor.eys.fragments.MyCouponsFragment;
import com.mimelor.eys.fragments.OfferDetailsFragment;
import com.mimelor.eys.fragments.OffersListingFragment;
import com.mimelor.eys.fragments.RewardDetailsFragment;
import com.mimelor.eys.fragments.RewardsListingFragment;
import com.mimelor.eys.fragments.RewardsMemberFragment;
import com.mimelor.eys.fragments.SettingsFragment;
import com.mimelor.eys.fragments.SigninFragment;
import com.mimelor.eys.fragments.StoreDirectoryFragment;
import com.mimelor.eys.fragments.StoreFinderFragment;
import com.mimelor.eys.fragments.StoreLocatorFragment;
import com.mimelor.eys.fragments.ViewOnMapFragment;
import com.mimelor.eys.fragments.WebviewFragment;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SOutlet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SectionsPagerAdapter extends FragmentStatePagerAdapter {
	private Logger LOG = LoggerFactory.getLogger(getClass());

	/**
	 * Caller-supplied arguments, merged after the switch, so a key here overrides the value the
	 * switch wrote for the same key.
	 */
	protected Bundle extras;
	protected Constants.MenuType menuType;
	private Context mContext;

	/**
	 * menuType must not be null, because getItem switches on it and calls attachTo on it.
	 */
	public SectionsPagerAdapter(Context c, FragmentManager fm, Constants.MenuType menuType, Bundle extras) {
		super(fm);
		this.mContext = c;
		this.menuType = menuType;
		this.extras = extras;
	}

	public Constants.MenuType getMenuType() {
		return menuType;
	}

	@Override
	public Fragment getItem(int position) {
		// position is only logged; since getCount returns 1, the page depends on menuType alone.
		LOG.debug("getItem position: " + position);

		Fragment fragment = null;
		Bundle args = new Bundle();
		// Runs on every page creation, so the sliding menu is switched back on each time.
		// MimelorHomeActivity.mSliding must already be set, or this throws.
		MimelorHomeActivity.mSliding.setSlidingEnabled(true);

		switch (menuType) {
		case OFFERS:
			args.putInt("SLEEP_TIME", 600);
			fragment = new OffersListingFragment();
			break;

		case MY_COUPONS:
			args.putInt("SLEEP_TIME", 600);
			// A signed-out user gets the sign-in screen, with MY_COUPONS attached under the
			// pending key.
			if (SClientManager.getInstance().isSignedIn(mContext)) {
				fragment = new MyCouponsFragment();
			} else {
				fragment = new SigninFragment();
				menuType.attachTo(args, "PENDING_REQUESTED_MENUTYPE");
			}
			break;

		case FEATURED:
			args.putInt("SLEEP_TIME", 600);
			// The featured campaign is looked up for the current location. A REWARD campaign opens
			// reward details and any other type opens offer details. With no campaign, offer
			// details opens without CAMPAIGN_ID.
			int locationId = LocationSelectFragment.getCurrentLocationId(mContext);
			SCampaign campaign = SClientManager.getInstance().getFeaturedCampaign(mContext, locationId);
			if (campaign != null) {
				args.putInt("CAMPAIGN_ID", campaign.getId());
				args.putBoolean("IS_FEATURE_CAMPAIGN", true);
				if (campaign.getType() == SCampaign.Type.REWARD) {
					fragment = new RewardDetailsFragment();
				} else {
					fragment = new OfferDetailsFragment();
				}
			} else {
				fragment = new OfferDetailsFragment();
			}
			break;
		case CATEGORIES:
		case LOCATION:
			args.putInt("SLEEP_TIME", 600);
			fragment = new OffersListingFragment();
			break;
		case STORE_DIRECTORY:
			args.putInt("SLEEP_TIME", 600);
			fragment = new StoreDirectoryFragment();
			break;
		case STORE_LOCATOR:
			args.putInt("SLEEP_TIME", 280);
			fragment = new StoreLocatorFragment();
			break;
		case WHATS_ON:
			args.putInt("SLEEP_TIME", 600);
			fragment = new EventListingFragment();
			break;
		case CONCIERGE:
			args.putInt("SLEEP_TIME", 600);
			fragment = new LocationFragment();
			break;
		case CONNECT_WITH_US:
			args.putInt("SLEEP_TIME", 400);
			fragment = new ConnectWithUsFragment();
			break;
		case CLUB_313_MEMBERS:
			// There are three outcomes: signed out gives sign-in, signed in but not a member gives
			// the club sign-in, and a member gets rewards. Only the member case sets SLEEP_TIME.
			if (!SClientManager.getInstance().isSignedIn(mContext)) {
				fragment = new SigninFragment();
				menuType.attachTo(args, "PENDING_REQUESTED_MENUTYPE");
			} else {
				if (SClientManager.getInstance().isMemeber(mContext)) {
					args.putInt("SLEEP_TIME", 600);
					fragment = new RewardsMemberFragment();
				} else {
					fragment = new ClubSignInFragment();
					menuType.attachTo(args, "PENDING_REQUESTED_MENUTYPE");
				}
			}
			break;
		case CLUB_313_REWARDS:
			args.putInt("SLEEP_TIME", 600);
			fragment = new RewardsListingFragment();
			break;
		case SIGN_IN:
			if (!SClientManager.getInstance().isSignedIn(mContext)) {
				fragment = new SigninFragment();
			} else {
				fragment = new EditProfileFragment();
			}
			break;
		case SETTINGS:
			if (!SClientManager.getInstance().isSignedIn(mContext)) {
				fragment = new SigninFragment();
			} else {
				fragment = new SettingsFragment();
			}
			break;
		case CONTACT_US:
			args.putInt("SLEEP_TIME", 280);
			fragment = new ContactUsFragmentVietRF();
			break;
		case FAQS:
			fragment = new WebviewFragment();
			args.putString("weburl", Constants.Defaults.FAQS_URL.getValue(mContext));
			args.putString("title", "FAQs");
			break;
		case SIGN_OUT:
			// Signing out is a side effect of building this page, repeated each time the pager
			// asks for it.
			SClientManager.getInstance().signOut(mContext);
			fragment = new SigninFragment();
			break;
		case PROMOTIONS:
			args.putInt("SLEEP_TIME", 280);
			fragment = new OffersListingFragment();
			break;
		case STORE_FINDER:
			args.putInt("SLEEP_TIME", 280);
			// -1 is passed when there are no outlets; otherwise the first outlet's id is used.
			int storeID = -1;
			if(SClientManager.getInstance().getAllOutlets(mContext).size()>0) {
				SOutlet outlet = SClientManager.getInstance().getAllOutlets(mContext).get(0);
				storeID = outlet.getId();	
			}
			
			args.putInt("OUTLET_ID", storeID);
			fragment = new StoreFinderFragment();
			break;
		case VIEW_ON_MAP:
			args.putInt("SLEEP_TIME", 280);
			fragment = new ViewOnMapFragment();
			break;
		// An unlisted menu type leaves fragment null, so a plain Fragment without arguments is
		// returned.
		default:
			break;
		}

		if (extras != null) {
			args.putAll(extras);
		}

		// Attached after the extras are merged, so the adapter's own menu type is applied last.
		menuType.attachTo(args, null);

		if (fragment != null) {
			fragment.setArguments(args);

		} else {
			// A bare Fragment is returned so the pager never receives null.
			fragment = new Fragment();
		}
		return fragment;
	}

	@Override
	public int getCount() {
		// Exactly one page, so the adapter is only a container for the single fragment chosen by
		// menu type.
		return 1;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return "";
	}
}
