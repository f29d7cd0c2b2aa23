/*
 * Shows one reward campaign in full and lets the user claim, follow or share it. The page shows
 * the campaign's images, title, description, up to three nearest outlets, struck-through retail
 * value, coupons left, end date and a cost line that depends on the campaign subtype.
 * initializeView binds the widgets and hides the content behind a loading view.
 * loadContentInBackground picks the campaign and measures the distance from the stored coordinates
 * to each location. loadView fetches wallets and then runs loadCampaign on the UI thread, which
 * needs both the bound widgets and mCampaign. Claiming a coupon goes through sign-in screens
 * launched for a result, and onActivityResult then shows a confirm dialog for point campaigns or
 * creates the coupon directly for open and stamp ones.
 */
package com.mimelor.eys.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimelor.SClientManager;
import com.mimelor.SRequest;
import com.mimelor.eys.Constants;
import com.mimelor.eys.LeftMenuView;
import com.mimelor.eys.R;
import com.mimelor.eys.MimelorFragmentActivity;
import com.mimelor.eys.MimelorViewFactory;
import com.mimelor.eys.adapter.ImagesFragmentAdapter;
import com.mimelor.eys.asynctasks.TrackingTask;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCoupon;
import com.mimelor.model.SLocation;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SOutlet;
import com.mimelor.model.STag;
import com.mimelor.model.SUser;
import com.mimelor.utils.TrackingUtils;
import com.mimelor.utils.Utils;
import com.viewpagerindicator.CirclePageIndicator;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A single onClick serves the coupon, share, Facebook, follow, terms and see-all views; it tells
 * them apart by comparing the clicked view with each field.
 */
public class RewardDetailsFragment extends MimelorFragment implements View.OnClickListener {

	protected ViewGroup mMainView;
	protected TextView mTitleTextView;
	protected Button mCouponBtn;
	protected ViewGroup mPriceDetailsContainer;
	protected TextView mValueTextView;
	protected TextView mAvailableTextView;
	protected TextView mCurrencyTextView;
	protected TextView mDateTextView;
	protected TextView mGetNowTextView;

	protected ViewGroup mDetaisContainer;

	protected ViewGroup mRetailerDescriptionContainer;
	protected ImageView mRetailerImageView;

	protected ViewGroup mRetailerContainer;
	protected ViewGroup mOutletsContainer;

	protected Button mGeneralTandCBtn;
	protected ViewPager mOfferImagePager;
	protected CirclePageIndicator mOfferImageIndicator;
	protected RelativeLayout mOfferImagesLayout;

	private ImageView imgMagnifyingIcon;
	private TextView mValueLabel;
	private TextView mAvailabelLabel;
	private TextView mCurrencyLabel;
	protected TextView mCampaignTandCTextView;
	protected TextView mSeeAllOutletTextView;
	private ImagesFragmentAdapter mImagesAdapter;

	protected TextView mCampaignDistanceTextView;

	/**
	 * Maps location id to distance from the user's stored coordinates, with only non-negative
	 * results kept. It stays null when the coordinates are missing or 0 or -1, which makes
	 * computeOutletsDistance return null and turns off outlet sorting and the distance label.
	 */
	protected SparseArray<Float> mLocationsDistances;

	/**
	 * Set when the arguments ask for the featured campaign or when loading falls back to it;
	 * onChangeLocation does nothing unless this is true.
	 */
	protected boolean isFeatured;
	/**
	 * When true, dismissing the insufficient-points alert also finishes the hosting activity.
	 */
	private boolean isCallFromRewardsListing = false;
	protected ImageButton mShareBtn;
	protected ImageButton mFacebookBtn;
	protected ImageButton mFollowBtn;

	protected SCoupon mCoupon;
	protected SCampaign mCampaign;
	
	/**
	 * Stored as true in the bundle handed to the sign-in screen.
	 */
	public static final String IS_REWARD_GET_NOW_CALLBACKS = RewardDetailsFragment.class.getSimpleName() + ":GetNowCallbacks";
	
	/**
	 * Each request code is distinct so onActivityResult can tell which action to resume after a
	 * sign-in screen returns.
	 */
	static final int MY_COUPON_BTN_TRING_LOGIN_REQUEST_CODE = 3000;

	/**
	 * Reset on every loadCampaign and set when the campaign carries a sold-out tag; it blocks the
	 * coupon, share and Facebook actions but not follow.
	 */
	private boolean isSoldOutCampaign = false;

	static final int FOLLOW_BTN_REQUEST_CODE = 4000;
	static final int FACEBOOK_BTN_REQUEST_CODE = 4100;
	static final int SHARE_BTN_REQUEST_CODE = 4200;
	static final int MY_COUPON_BTN_CLUB_LOGIN_REQUEST_CODE = 3100;

    private Logger LOG = LoggerFactory.getLogger(this.getClass());

	/**
	 * Hands the offer_details layout to the base fragment.
	 */
	public RewardDetailsFragment() {
		super(R.layout.offer_details);
	}

	/**
	 * INVISIBLE rather than GONE keeps the scroll content's space in the layout while hiding it.
	 * The catch covers getView() returning null when the fragment has no view yet.
	 */
	private void setContentHidden(boolean hidden) {

        LOG.info("SetContentHidden");

		final int hiddenValue = View.INVISIBLE;
		final int visibleValue = View.VISIBLE;
		try {
			if (hidden) {
				this.getView().findViewById(R.id.llScrollViewLinearLayout).setVisibility(hiddenValue);
			} else {
				this.getView().findViewById(R.id.llScrollViewLinearLayout).setVisibility(visibleValue);
			}
		} catch (final Exception e) {
            Utils.printException(e, LOG);
        }
	}

	/**
	 * Returns a map from outlet id to its location's distance. The result is null when no
	 * distances were computed or outlets is null, and loadCampaign reads that null as "skip
	 * sorting and distance display". Outlets with no location id, or whose location has no
	 * distance, get no entry.
	 */
	private SparseArray<Float> computeOutletsDistance(ArrayList<SOutlet> outlets) {
		SparseArray<Float> array = null;
		if (mLocationsDistances != null && outlets != null) {
			array = new SparseArray<Float>();

			for (final SOutlet o : outlets) {
				Integer locId = o.getLocationId();
				if (locId != null) {
					Float distance = mLocationsDistances.get(locId);
					if (distance != null) {
						// A distance of exactly 0 is stored as -1. For example, an outlet at the
						// user's own location gets -1, so it still sorts first in ascending order,
						// and loadCampaign's label check treats -1 as "no distance".
						if (distance == 0) {
							distance = (float) -1;
						}
						array.put(o.getId(), distance);
					}
				}
			}
		}

		return array;
	}

	/**
	 * Does nothing when the user is already signed in, so callers check isSignedIn first or no
	 * result arrives. The flags ask the sign-in screen to close when done and to report a result,
	 * which returns through onActivityResult with the given request code.
	 */
	private void requestTringAppLoginForResult(Bundle b, boolean showCloseAfter, int requestCode) {

		if (!getClientDataManager().isSignedIn(getActivity())) {
			if (b == null) {
				b = new Bundle();
			}
			b.putBoolean(IS_REWARD_GET_NOW_CALLBACKS, true);
			b.putBoolean("CLOSE_AFTER_COMPLETE", showCloseAfter);
			b.putBoolean("REQUEST_RESULT", true);
			MimelorFragmentActivity.fireFragmentIntentForResult(this, SigninFragment.class, b, requestCode);
		}
	}	
	
	/**
	 * Unlike the app sign-in helper, this one launches the club sign-in screen without checking
	 * any sign-in state.
	 */
	private void requestClubLoginForResult(Bundle b, boolean showCloseAfter, int requestCode) {
		if (b == null) {
			b = new Bundle();
		}
		b.putBoolean("CLOSE_AFTER_COMPLETE", showCloseAfter);
		b.putBoolean("REQUEST_RESULT", true);
		MimelorFragmentActivity.fireFragmentIntentForResult(this, ClubSignInFragment.class, b, requestCode);
	}
	
	/**
	 * Creates a coupon for mCampaign, and only when the connectivity helper returns true. On
	 * success it re-fetches the user's wallets. Once that completes, it reads "couponId" from the
	 * create response and opens the downloaded-coupon screen for it. On failure it shows the
	 * response in an alert.
	 */
	private void callbackGetNow() {

        LOG.info("callback GetNow");

		if (Utils.showInternetConnectionErrorIfnoInternet(getActivity())) {

			getClientDataManager().requestCreateCouponSynchronously(getActivity(), this.mCampaign.getId(), null,

			new SRequest.AsyncTaskListner() {

				@Override
				public void onStartRequest() {
					showLoadingView();
				}

				@Override
				public void onCompleteRequest(final SRequest.Response response) {

					hideLoadingView();
					if (response != null && response.success) {

						try {

							// The coupon screen opens only after the wallet request reports
							// completion, so navigation follows the wallet refresh rather than the
							// coupon creation directly.
							getClientDataManager().requestUserWallets(getActivity(), new SClientManager.GetWalletListner() {

								@Override
								public void onStartRequest() {
									showLoadingView();
								}

								@Override
								public void onCompleteRequest(ArrayList<SUser.Wallet> wallets) {
									hideLoadingView();
	                                LOG.debug("create coupon succeed");
									// The id comes from the outer create-coupon response captured
									// by this inner listener, not from the wallet result.
									Integer couponId = Integer.parseInt(response.result.get("couponId"));
									Bundle b = new Bundle();
									b.putInt("COUPON_ID", couponId);
									MimelorFragmentActivity.fireFragmentIntent(getActivity(), DownloadedCouponFragment.class, b);
								}
							});

						} catch (Exception e) {
							Utils.printException(e, LOG);
						}

					} else {
	                    LOG.debug("create coupon faild with message");
						Utils.showAlertDialog(getActivity(), response);
					}
				}
			});
		}
	}

	private void requestLogin(Bundle b, boolean showCloseAfter) {

		if (!getClientDataManager().isSignedIn(getActivity())) {
			if (b == null) {
				b = new Bundle();
			}
			b.putBoolean("CLOSE_AFTER_COMPLETE", showCloseAfter);
			MimelorFragmentActivity.fireFragmentIntent(getActivity(), SigninFragment.class, b);
		}
	}

	/**
	 * Toggles the whole scroll layout; setViewVisible calls this.
	 */
	public void setVisiblity(int visible) {
		this.mMainView.setVisibility(visible);
	}

	/**
	 * Fills every detail widget from the campaign. A null campaign shows the no-rewards alert and
	 * keeps the content hidden. mCampaign is replaced here, so later clicks and shares act on this
	 * campaign.
	 */
	private void loadCampaign(SCampaign campaign) {

        LOG.info("Load Campaing");

		if (campaign == null) {

			Utils.showAlertDialog(getActivity(), Constants.Defaults.MSG_NO_REWARDS_AVAILABLE.getValue(getActivity()), null);
			setContentHidden(true);

		} else {

			setContentHidden(false);

			mCampaign = campaign;

			// Images get a square pager of 160 dp on each side. A new adapter is built on every
			// call but installed only if the pager has none; notifyDataSetChanged at the end of
			// this method refreshes it.
			if (campaign.getImages() != null && campaign.getImages().length > 0) {

                LOG.debug("campaign image length: " + campaign.getImages().length);

				Utils.getScreenSize(getActivity());

				final int offerImageWidth = Utils.convertDpToPixel(160.0f, getActivity());
				final int offerImageHeight = offerImageWidth;

				this.mImagesAdapter = new ImagesFragmentAdapter(getChildFragmentManager(), campaign.getImages(), true, offerImageWidth, offerImageHeight);
				if (mOfferImagePager.getAdapter() == null) {
					mOfferImagePager.setAdapter(this.mImagesAdapter);
				}

				  // The page indicator appears only for more than one image. With a single image
				  // the pager is reset to page 0. The magnifying icon is shown in both cases.
				  if (campaign.getImages().length > 1) {

					mOfferImageIndicator.setVisibility(View.VISIBLE);
					mOfferImageIndicator.setViewPager(mOfferImagePager);
					mOfferImageIndicator.setMaxIndicatorNumber(campaign.getImages().length);
					imgMagnifyingIcon.setVisibility(View.VISIBLE);
				} else {
					imgMagnifyingIcon.setVisibility(View.VISIBLE);
					mOfferImagePager.setCurrentItem(0);
				}
			}

			mTitleTextView.setText(campaign.getName());

			// Clearing first keeps repeated loads from stacking detail views.
			mDetaisContainer.removeAllViews();
			MimelorViewFactory.DetailView dView = new MimelorViewFactory.DetailView(getActivity(), "DETAILS", campaign.getDescription(), 7);
			mDetaisContainer.addView(dView);

		// Sorting below reorders this list in place, so the loop and the distance label both see
		// the sorted order.
		ArrayList<SOutlet> allCampaignOutlets = getClientDataManager().getOutletsBy(getActivity(), campaign.getId());

            final SparseArray<Float> outletsDistance = computeOutletsDistance(allCampaignOutlets);

			// The sort runs only when distances exist. Any exception from it is logged and the
			// outlets stay in their fetched order.
			if (outletsDistance != null) { // sort outlets by distance
				try {
					Collections.sort(allCampaignOutlets, new Comparator<SOutlet>() {

						@Override
						public int compare(SOutlet lhs, SOutlet rhs) {
                            
                            // Outlets with no distance sort after those with one. Outlets with a
                            // known distance sort ascending, so a stored -1 (distance 0) comes
                            // before 0.5 and 3.2.
                            int result = 1;
                            
                            // If a lookup throws, the empty catch leaves result at 1, so lhs is
                            // treated as the later outlet.
                            try {
                                Float lhsDist = outletsDistance.get(lhs.getId());
                                Float rhsDist = outletsDistance.get(rhs.getId());
                                if (lhsDist == null || rhsDist == null) {
                                    result = lhsDist == null ? (rhsDist == null ? 0 : 1) : -1;
                                } else {
                                    result = lhsDist.compareTo(rhsDist);
                                }
                            } catch (Exception e) {
                            }
                            
							return result;
						}
					});
				} catch (Exception e) {
					Utils.printException(e, LOG);
				} 
			}

			// Cleared so a reload does not append outlet rows to the previous ones.
			mOutletsContainer.removeAllViews();
			Float dist = null;
			
			if (allCampaignOutlets != null) {

				// show at most the first three outlets
				for (int i = 0; i < allCampaignOutlets.size(); i++) {
					final SOutlet o = allCampaignOutlets.get(i);
					// Reset on each pass so an outlet with no distance shows null instead of the
					// previous outlet's value.
					dist = null;
					if (outletsDistance != null) {
						dist = outletsDistance.get(o.getId());
					}
					final MimelorViewFactory.OutletView oView = new MimelorViewFactory.OutletView(getActivity(), o, dist);
					mOutletsContainer.addView(oView);

					if (i >= 2) {
						break;
					}
				}
            }

			// The label uses the first outlet after sorting, which is the nearest one with a
			// distance. It is hidden when that value is missing, 0 or -1. For example, 2.4 is
			// formatted in km and shown, while an outlet stored as -1 hides the label.
			CharSequence distanceStr = null;
			if (outletsDistance != null && allCampaignOutlets != null && allCampaignOutlets.size() > 0) {

				dist = outletsDistance.get(allCampaignOutlets.get(0).getId());
				if (dist != null && dist != -1 && dist != 0) {
					distanceStr = Utils.formatedDistanceInKm(dist);
				}
			}

			if (distanceStr == null) {
				mCampaignDistanceTextView.setVisibility(View.GONE);
			} else {
				mCampaignDistanceTextView.setVisibility(View.VISIBLE);
				mCampaignDistanceTextView.setText(distanceStr);
			}

            // A null terms string is replaced by an empty string so text from an earlier campaign
            // does not linger.
            String s = campaign.gettAndC();
            LOG.debug("terms string: " + s);  
            if (s != null) {
                mCampaignTandCTextView.setText(s);
            } else {
                mCampaignTandCTextView.setText("");
            }

            // The terms button's string resource is parsed as HTML and kept as a spannable buffer
            // so its markup renders.
            mGeneralTandCBtn.setText(Html.fromHtml(getResources().getString(R.string.terms_and_conds)), TextView.BufferType.SPANNABLE);
            // The label and background are reset on every load; the sold-out check near the end
            // may override both.
            mCouponBtn.setText(getResources().getString(R.string.get_now_upper_text));
            mCouponBtn.setBackgroundResource(R.drawable.getnow_btn_bg);
            
			mValueLabel.setText(getString(R.string.reward_detail_value_text));
			mAvailabelLabel.setText(getString(R.string.reward_detail_available_text));

			mPriceDetailsContainer.setVisibility(View.VISIBLE);
			mGetNowTextView.setVisibility(View.INVISIBLE);

			// "$" and "%.2f" are passed as fallbacks for the currency symbol and number format
			// used by all value text here.
			final String currencySymbol = Constants.Defaults.BUY_NOW_OFFER_CURRENCY_SYMBOL.getValue(getActivity(), "$");
			final String pressionFormat = Constants.Defaults.BUY_NOW_OFFER_VALUE_FORMAT.getValue(getActivity(), "%.2f");

			String value = Utils.convertFloatValueToString(campaign.getRetailValue(), currencySymbol, pressionFormat);
			// The strikethrough span covers the whole formatted retail value.
			SpannableString valueText = new SpannableString(value);
			valueText.setSpan(new StrikethroughSpan(), 0, valueText.length(), 0);
			mValueTextView.setText(valueText);

			try {
				final Date endDate = campaign.getEndTime();
				// Formats as two-digit day, short month name and four-digit year in the device
				// locale. Any exception, such as a missing end date, is logged and leaves the date
				// text unchanged.
				DateFormat formatter = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
				mDateTextView.setText("Ends " + formatter.format(endDate));
			} catch (final Exception e) {
                Utils.printException(e, LOG);
            }

			// A null count is shown as "0".
			if (campaign.getCouponsAvailable() != null) {
				this.mAvailableTextView.setText(String.valueOf(campaign.getCouponsAvailable()));
			} else {
				this.mAvailableTextView.setText(String.valueOf(0));
			}

            // Both currency fields are blanked before the subtype branches, so a subtype outside
            // POINT, STAMP and OPEN shows them empty.
            this.mCurrencyTextView.setText("");
            this.mCurrencyLabel.setText("");
			
			// Point campaigns show the currency name as the label and the value in the configured
			// format with no symbol. If that throws, the value is shown as the symbol followed by
			// the raw float.
			if (campaign.getSubType() == SCampaign.SubType.POINT) {
                try {

                    mCurrencyLabel.setText(campaign.getCurrency());

    				final float campVal = campaign.getCampaignValue();
    				final String str = Utils.convertFloatValueToString(campVal, "", pressionFormat);
    				mCurrencyTextView.setText(str);    
                } catch (Exception e) {
                    mCurrencyTextView.setText(currencySymbol + campaign.getCampaignValue());
                }
			} else if (campaign.getSubType() == SCampaign.SubType.STAMP) {
				// Stamp campaigns show the float value, a space and the currency text; a value of
				// 5 yields "5.0 " followed by that text.
				this.mCurrencyLabel.setText(getString(R.string.reward_subtype_stamp_currency_text));
				String visitInfo = campaign.getCampaignValue() + " " + campaign.getCurrency();
				mCurrencyTextView.setText(visitInfo);
			} else if (campaign.getSubType() == SCampaign.SubType.OPEN) {
				mCurrencyTextView.setText("");
				// Open campaigns hide the value field entirely and show only the label text.
				mCurrencyTextView.setVisibility(View.GONE);
				this.mCurrencyLabel.setText(getString(R.string.reward_subtype_open_currency_text));
			}

			// Each load sends one tracking event for this campaign: ALERT when the arguments carry
			// that key, BROWSE otherwise.
			if(getArguments() != null && getArguments().containsKey("INTENT_PARAM_TRACK_ACTION_TYPE_ALERT")){
				TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.ALERT, 
						SClientManager.TrackObjectType.CAMPAIGN, mCampaign.getId());
			}
			else{
				TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.BROWSE, 
						SClientManager.TrackObjectType.CAMPAIGN, mCampaign.getId());
			}
			
			// Reset before the check so a reload of a campaign that is no longer sold out clears
			// the flag; the button text becomes the tag's name.
			isSoldOutCampaign = false;
			STag soldOutTag = campaign.getSoldOutTag();
			
			if (soldOutTag != null) {
				isSoldOutCampaign = true;
				mCouponBtn.setBackgroundResource(R.drawable.soldout_btn_bg);
				mCouponBtn.setText(soldOutTag.getName());
			}

			if (mImagesAdapter != null && mOfferImagePager != null) {
				mImagesAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Shows the point-spend confirmation for a wallet balance and campaign. All three numbers
	 * start at "0" and are then overwritten with formatted values. The new balance is balance
	 * minus campaign value; for example 120 and 50 with "%.2f" show 120.00, 50.00 and 70.00.
	 */
	private void useCustomDialog(double balance, SCampaign campaign) {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.rewards_confirmation_box_layout);

		TextView tvTitle = (TextView) dialog.findViewById(R.id.tvPopupRewardsTitle);
		tvTitle.setText(Constants.Defaults.APP_NAME.getValue(getActivity()));

		final String pressionFormat = Constants.Defaults.BUY_NOW_OFFER_VALUE_FORMAT.getValue(getActivity(), "%.2f");

		TextView tvUserBalance = (TextView) dialog.findViewById(R.id.tvPopupUserBalance);
		tvUserBalance.setText("0");

		TextView tvRewardPoint = (TextView) dialog.findViewById(R.id.tvPopupRewardsPoint);
		tvRewardPoint.setText("0");

		TextView tvNewBalance = (TextView) dialog.findViewById(R.id.tvPopupNewBalance);
		tvNewBalance.setText("0");

		final Button btnCancel = (Button) dialog.findViewById(R.id.btnPopupRewardsCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// dismiss the dialog
				dialog.dismiss();
			}
		});

		Button btnConfirm = (Button) dialog.findViewById(R.id.btnPopupRewardsConfirm);
		btnConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Coupon creation and dismissal happen only when the connectivity helper returns
				// true; otherwise the dialog stays open.
				if (Utils.showAlertIfNoInternet(getActivity())) {
					callbackGetNow();
					dialog.dismiss();
				}
			}
		});

		String strUserBalance = Utils.convertDoubleValueToString(balance, "", pressionFormat);
		tvUserBalance.setText(strUserBalance);

		final String strCampaignValue =  Utils.convertDoubleValueToString(campaign.getCampaignValue(), "", pressionFormat);
		tvRewardPoint.setText(strCampaignValue);

		final String strNewBalance = Utils.convertDoubleValueToString(balance - campaign.getCampaignValue(), "", pressionFormat);
		tvNewBalance.setText(strNewBalance);

		dialog.show();
	}

	/**
	 * Takes the balance of the first wallet whose currency id matches the campaign's, or 0 if none
	 * matches or the list is null. Equal amounts pass: a balance of 50 against a value of 50 opens
	 * the confirm dialog, while 49 shows the insufficient-points alert.
	 */
	private void showConfirmDialog() {

		double balance = 0;
		List<SUser.Wallet> lstWallets = getClientDataManager().getUserWallets(getActivity());
		if (lstWallets != null) {
			for (int index = 0; index < lstWallets.size(); index++) {
				SUser.Wallet wallet = lstWallets.get(index);
				if (wallet.getCurrencyId() == mCampaign.getCurrencyId()) {
					balance = wallet.getBalance();
					break;
				}
			}
		}

		if (balance >= mCampaign.getCampaignValue()) {
			useCustomDialog(balance, mCampaign);
		} else {
			Utils.showAlertDialog(getActivity(), Constants.Defaults.MSG_INSUFFICIENT_POINTS.getValue(getActivity()), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (isCallFromRewardsListing) {
						getActivity().finish();
					}
					dialog.dismiss();
				}
			});
		}
	}

	/**
	 * Does nothing until a campaign is loaded. A signed-out user is sent to sign-in with
	 * FOLLOW_BTN_REQUEST_CODE, and onActivityResult re-enters onClick for the follow button. A
	 * signed-in user goes straight to the follow screen for this campaign id.
	 */
	private void follow() {
		
        LOG.info("follow");
        
		if (mCampaign != null) {
			if (!getClientDataManager().isSignedIn(getActivity())) {
				requestTringAppLoginForResult(null, true, FOLLOW_BTN_REQUEST_CODE);
			} else {
				Bundle b = new Bundle(2);
				b.putString("FOLLOW_TYPE", "FOLLOW_CAMPAIGN");
				b.putInt("FOLLOW_ID", mCampaign.getId());
				MimelorFragmentActivity.fireFragmentIntent(getActivity(), FollowFragment.class, b);
			}
		}
	}
	
	/**
	 * Fills the share template stored under key with the campaign id, merchant id and current
	 * location id. Returns "" when no campaign is loaded.
	 */
	private String formatedContent(Constants.Defaults key) {
		
		return mCampaign == null ? "" : 
			Utils.getFormatedShareMessage(getActivity(), mCampaign.getId(), mCampaign.getMerchantId(), 
					LocationSelectFragment.getCurrentLocationId(getActivity()), null, null, key.getValue(getActivity()));
	}
	
	/**
	 * Only starts the Facebook connection; the post itself is built in onFacebookConnectCallback.
	 */
	protected void shareByFacebook() {
		
        LOG.info("share by Facebook");

		connectFacebook();		
	}

	/**
	 * Acts only on featured campaigns. With no campaign yet, it fetches the featured one for the
	 * newly selected location and loads it. With a campaign already shown, it keeps that campaign
	 * and only refreshes the merchant title and the image pager.
	 */
	@Override
	protected void onChangeLocation() {

        LOG.info("onChangeLocation");

		if (this.isFeatured) {
			try {

				if (this.mCampaign == null) {
					setTitle("");
					this.mCampaign = getClientDataManager().getFeaturedCampaign(getActivity(), LocationSelectFragment.getCurrentLocationId(getActivity()));
					this.mCoupon = null;
					loadCampaign(this.mCampaign);
				} else {
					final SMerchant merchant = getClientDataManager().getMerchantById(getActivity(), this.mCampaign.getMerchantId());
					if (merchant != null) {
						setTitle(merchant.getName());
					}

					if (this.mCampaign.getImages() != null && this.mCampaign.getImages().length > 0) {

                        LOG.debug("campaign image length: " + this.mCampaign.getImages().length);

						Utils.getScreenSize(getActivity());

						final int offerImageWidth = Utils.convertDpToPixel(160.0f, getActivity());
						final int offerImageHeight = offerImageWidth;

						// The images follow the same 160 dp square layout as in loadCampaign.
						this.mImagesAdapter = new ImagesFragmentAdapter(getActivity().getSupportFragmentManager(), this.mCampaign.getImages(), true, offerImageWidth, offerImageHeight);
						if (mOfferImagePager.getAdapter() == null) {
							mOfferImagePager.setAdapter(this.mImagesAdapter);
						}

						if (this.mCampaign.getImages().length > 1) {
							mOfferImageIndicator.setVisibility(View.VISIBLE);
							mOfferImageIndicator.setViewPager(this.mOfferImagePager);
							mOfferImageIndicator.setMaxIndicatorNumber(this.mCampaign.getImages().length);
							imgMagnifyingIcon.setVisibility(View.VISIBLE);
						} else {
							imgMagnifyingIcon.setVisibility(View.VISIBLE);
							mOfferImagePager.setCurrentItem(0);
						}
						this.mImagesAdapter.notifyDataSetChanged();
					}
				}
			} catch (final Exception e) {
                Utils.printException(e, LOG);
            }
		}
	}

	/**
	 * Binds every widget and shows the loading view, which hideLoadingView in loadView's delayed
	 * step clears. Hiding both loading views before showing the outer one leaves exactly that one
	 * visible. The first try block is separate so a failure setting the background or title does
	 * not stop the binding below.
	 */
	@Override
	protected void initializeView() {

        LOG.info("initializeView");

		try {
			getView().getRootView().setBackgroundColor(getResources().getColor(R.color.tring313_listing_bg));

            setTitle(Constants.Defaults.APP_NAME.getValue(getActivity()));  

		} catch (final Exception e) {
            Utils.printException(e, LOG);
		}
		try {

			setContentHidden(true);

			this.hideInsideLoadingView();
			this.hideLoadingView();
			this.showLoadingView();

			this.mMainView = (ViewGroup) this.getView().findViewById(R.id.scrOfferMainLayout);
			this.mTitleTextView = (TextView) this.getView().findViewById(R.id.tvOfferTitle);
			this.mCouponBtn = (Button) this.getView().findViewById(R.id.btnOfferBuyNow);
			this.mPriceDetailsContainer = (ViewGroup) this.getView().findViewById(R.id.rlOfferPriceContainerLayoutChild);
			// These three are looked up inside the price container rather than the whole view.
			this.mValueTextView = (TextView) this.mPriceDetailsContainer.findViewById(R.id.tvOfferValue);
			this.mAvailableTextView = (TextView) this.mPriceDetailsContainer.findViewById(R.id.tvOfferDiscount);
			this.mCurrencyTextView = (TextView) this.mPriceDetailsContainer.findViewById(R.id.tvOfferYouPay);
			this.mCurrencyTextView.setTextColor(getResources().getColor(R.color.color_152_45_108_pink));
			
			this.mDateTextView = (TextView) this.getView().findViewById(R.id.tvOfferDate);
			this.mGetNowTextView = (TextView) this.getView().findViewById(R.id.tvOfferGetNowCouponPayInStore);

			this.mDetaisContainer = (ViewGroup) this.getView().findViewById(R.id.rlOfferDetailLayout);

			this.mRetailerDescriptionContainer = (ViewGroup) this.getView().findViewById(R.id.rlOfferRetailerDetailLayout);
			this.mRetailerImageView = (ImageView) this.getView().findViewById(R.id.imgOfferRetailer);

			this.mRetailerContainer = (ViewGroup) this.getView().findViewById(R.id.llOfferRetailerLayout);
			this.mOutletsContainer = (ViewGroup) this.getView().findViewById(R.id.llOfferOutletsLayout);

			this.mGeneralTandCBtn = (Button) this.getView().findViewById(R.id.btnOfferTandC);
			this.mOfferImagesLayout = (RelativeLayout) this.getView().findViewById(R.id.flOfferImageLayout);

			this.mGeneralTandCBtn.setOnClickListener(this);

			this.imgMagnifyingIcon = (ImageView) this.getView().findViewById(R.id.imgOfferDetailsMagnifying);
			this.mValueLabel = (TextView) this.getView().findViewById(R.id.tvOfferValueLabel);
			this.mAvailabelLabel = (TextView) this.getView().findViewById(R.id.tvOfferDiscountLabel);
			this.mCurrencyLabel = (TextView) this.getView().findViewById(R.id.tvOfferYouPayLabel);
			this.mCurrencyLabel.setTextColor(getResources().getColor(R.color.color_152_45_108_pink));
			
			this.mCampaignTandCTextView = (TextView) this.getView().findViewById(R.id.tvOfferCampgainTandC);
			this.mSeeAllOutletTextView = (TextView) this.getView().findViewById(R.id.tvOfferOutletsSeeAll);
			// The see-all link starts hidden; its click handler stays registered.
			this.mSeeAllOutletTextView.setVisibility(View.GONE);
			this.mSeeAllOutletTextView.setOnClickListener(this);
			
			mCampaignDistanceTextView = (TextView) this.getView().findViewById(R.id.tvOfferDistance);
			
			mCampaignDistanceTextView.setVisibility(View.VISIBLE);

			mShareBtn = (ImageButton) this.getView().findViewById(R.id.shareButton);
			mShareBtn.setOnClickListener(this);
			mFacebookBtn = (ImageButton) this.getView().findViewById(R.id.facebookButton);
			mFacebookBtn.setOnClickListener(this);
			mFollowBtn = (ImageButton) this.getView().findViewById(R.id.followButton);
			mFollowBtn.setOnClickListener(this);

			// The image frame is fixed to the same 160 dp square that loadCampaign uses for the
			// pager's images, and the retailer image to 100 dp.
			final LinearLayout.LayoutParams campainImageParams = (LinearLayout.LayoutParams) mOfferImagesLayout.getLayoutParams();

			Utils.getScreenSize(getActivity());

			final int offerImageWidth = Utils.convertDpToPixel(160.0f, getActivity());
			final int offerImageHeight = offerImageWidth;

			campainImageParams.height = offerImageHeight;
			campainImageParams.width = offerImageWidth;
			mOfferImagesLayout.setLayoutParams(campainImageParams);

			final RelativeLayout.LayoutParams retailerImageParams = (RelativeLayout.LayoutParams) mRetailerImageView.getLayoutParams();
			final int retailerImageWidth = Utils.convertDpToPixel(100.0f, getActivity());
			retailerImageParams.width = retailerImageWidth;
			retailerImageParams.height = retailerImageWidth;
			mRetailerImageView.setLayoutParams(retailerImageParams);

			// The pager and indicator are bound here, and loadCampaign and onChangeLocation use
			// them.
			this.mOfferImagePager = (ViewPager) this.getView().findViewById(R.id.pagOfferImage);
			this.mOfferImageIndicator = (CirclePageIndicator) this.getView().findViewById(R.id.indOfferImage);

		} catch (final Exception e) {
            Utils.printException(e, LOG);
		}
	}

	/**
	 * Maps the base fragment's boolean onto the main view, using INVISIBLE rather than GONE.
	 */
	@Override
	protected void setViewVisible(boolean visible) {
		if (visible) {
			setVisiblity(View.VISIBLE);
		} else {
			setVisiblity(View.INVISIBLE);
		}
	}

	@Override
	protected boolean shouldLoadDatabaseIfRequired() {
		return true;
	}

	/**
	 * A CAMPAIGN_ID argument is looked up first. If it is absent or unknown, the featured campaign
	 * for the current location is used and isFeatured is set. Distances to all locations are
	 * computed only when both coordinates are present and neither is 0 or -1. A location whose
	 * distance fails or comes out negative is logged or skipped.
	 */
	@Override
	protected void loadContentInBackground() {

        LOG.info("load conetnt In background");

		SCampaign camp = null;

		Bundle argument = getArguments();

		if (argument != null) {
			if (argument.containsKey("CAMPAIGN_ID")) {
				Integer campaignId = this.getArguments().getInt("CAMPAIGN_ID");
				camp = getClientDataManager().getCampaignById(getActivity(), campaignId);
			}
			if (argument.containsKey("IS_FEATURE_CAMPAIGN")) {
				isFeatured = true;
			}
			if (argument.containsKey("RewardsListingFragment:ShowRewardDetails")) {
				isCallFromRewardsListing = true;
			}
		}
		if (camp == null) {
			try {
				camp = getClientDataManager().getFeaturedCampaign(getActivity(), LocationSelectFragment.getCurrentLocationId(getActivity()));
				this.isFeatured = true;
			} catch (final Exception e) {
                Utils.printException(e, LOG);
            }
		}

		// This replaces any earlier campaign, so refreshView's reload starts clean.
		this.mCoupon = null;
		this.mCampaign = camp;

		final Double lat = getClientDataManager().getLatitude();
		final Double lng = getClientDataManager().getLongitude();

		if (!(lat == null || lng == null || lat == 0 || lng == 0 || lat == -1 || lng == -1)) {
			this.mLocationsDistances = new SparseArray<Float>();
			ArrayList<SLocation> locations = getClientDataManager().getAllLocations(getActivity());
			for (final SLocation l : locations) {
				try {
					final Float dist = Utils.distance(lat, lng, l.getCoordinates().getLatitude(), l.getCoordinates().getLongitude());
					if (dist != null && dist >= 0) {
						this.mLocationsDistances.put(l.getId(), dist);
					}
				} catch (final Exception e) {
                    Utils.printException(e, LOG);
                }
			}
		}
	}

	/**
	 * The coupon button gets its listener here rather than in initializeView. loadCampaign runs
	 * only after the wallet request completes, then a further 600 ms later on a worker thread, and
	 * is posted back to the UI thread. If the fragment detaches during the wait, getActivity() is
	 * null, the exception is logged, and the loading view stays.
	 */
	@Override
	protected void loadView() {

        LOG.info("loadView");
		
		mCouponBtn.setOnClickListener(this);
		
		getClientDataManager().requestUserWallets(getActivity(), new SClientManager.GetWalletListner() {
			
			@Override
			public void onStartRequest() {
				
			}
			
			@Override
			public void onCompleteRequest(ArrayList<SUser.Wallet> wallets) {
				// short delay, then load the campaign on the UI thread
				new Thread(new Runnable() {
					
					public void run() {
						try {
							Thread.sleep(600);
							
							getActivity().runOnUiThread(new Runnable(){
	
								@Override
								public void run() {	
									loadCampaign(RewardDetailsFragment.this.mCampaign);
									hideLoadingView();
								}
							});
							
						} catch (Exception e) {
                            Utils.printException(e, LOG);
                        }
					}
				}).start();
			}
		});
	}

	@Override
	protected boolean shouldUpdateContent() {
		return true;
	}

	/**
	 * Returns false straight away when offline. Either the campaign update or the
	 * featured-campaign update can make the result true, because of the or-assignment. Only a true
	 * result triggers the left-menu broadcast. Merchants and locations are refreshed too but do
	 * not affect the result, and any exception makes it false.
	 */
	@Override
	protected boolean updateContentInBackground() {

        LOG.info("updateContentInBackground");

		boolean isUpdated = false;

		if (!Utils.isNetworkAvailable(getActivity())) {
			return isUpdated;
		}

		try {
			isUpdated = getClientDataManager().updateCampaignsSynchronusly(getActivity());
			isUpdated |= getClientDataManager().updateFeaturedCampaignsSynchronusly(getActivity());

			if (isUpdated) {
				LeftMenuView.BroadcastActiveCategoriesOrLocationsUpdated(getActivity());
			}

			getClientDataManager().updateMerchantsSynchronusly(getActivity());
			getClientDataManager().updateLocationsSynchronusly(getActivity());

		} catch (Exception e) {
			isUpdated = false;
		}

		return isUpdated;
	}

	/**
	 * Reloads only when no campaign has been resolved yet; a shown campaign is left as is.
	 */
	@Override
	protected void refreshView() {
		if (this.mCampaign == null) {
			loadContentInBackground();
			loadView();
		}
	}

	/**
	 * Every action requires a loaded campaign. The coupon button sends a signed-out user to app
	 * sign-in and a signed-in user to club sign-in, and both paths resume in onActivityResult.
	 * Share and Facebook also wait for sign-in and are blocked for sold-out campaigns, while
	 * follow is not.
	 */
	@Override
	public void onClick(View v) {

        LOG.info("onClick");

		try {

			if (mCampaign != null) {

				if (v == mCouponBtn) {
					
					if (!isSoldOutCampaign) {
						if (Utils.showInternetConnectionErrorIfnoInternet(getActivity())) {
							if (!getClientDataManager().isSignedIn(getActivity())) {
								requestTringAppLoginForResult(null, true, MY_COUPON_BTN_TRING_LOGIN_REQUEST_CODE);
							} else {
								requestClubLoginForResult(null, true, MY_COUPON_BTN_CLUB_LOGIN_REQUEST_CODE);
							}
						}
					}
				} else if (v == mShareBtn) {
					if (!isSoldOutCampaign) {
						if (!getClientDataManager().isSignedIn(getActivity())) {
							requestTringAppLoginForResult(null, true, SHARE_BTN_REQUEST_CODE);
						} else {
							showShareOptions();
						}
					}
				} else if (v == mFacebookBtn) {
					// For Facebook the connectivity check runs before the sold-out check, unlike
					// the coupon button.
					if (Utils.showInternetConnectionErrorIfnoInternet(getActivity())) {
						if (!isSoldOutCampaign) {  
							if (!getClientDataManager().isSignedIn(getActivity())) {
								requestTringAppLoginForResult(null, true, FACEBOOK_BTN_REQUEST_CODE);
							} else {
								shareByFacebook();
							}
						}
					}
				} else if (v == mFollowBtn) {
					follow();
				} else if (v == mGeneralTandCBtn) {

					Bundle argu = new Bundle();
					// Opens the configured universal terms URL in the web-view screen.
					argu.putString("weburl", Constants.Defaults.UNIVERSAL_TERMS_URL.getValue(getActivity()));
					MimelorFragmentActivity.fireFragmentIntent(getActivity(), WebviewFragment.class, argu);

				} else if (v == mSeeAllOutletTextView) {

                    LOG.debug("see all outlets");

					Bundle argu = new Bundle();
					argu.putInt("CAMPAIGN_ID", mCampaign.getId());
					MimelorFragmentActivity.fireFragmentIntent(getActivity(), StoreDirectoryFragment.class, argu);
				}
			}
		} catch (Exception e) {
            Utils.printException(e, LOG);
        }
	}
	
	/**
	 * Once connected, builds the five share fields from their templates and posts them. The
	 * superclass callback runs whether or not the connection succeeded.
	 */
	@Override
	protected void onFacebookConnectCallback(boolean success) {
		
        LOG.info("Facebook connect Callback is success: " + success);
		
		try {
			if (success) {
				
				shareByFacebook(formatedContent(Constants.Defaults.CAMP_FB_SHARE_NAME), 
						formatedContent(Constants.Defaults.CAMP_FB_SHARE_CAPTION), 
						formatedContent(Constants.Defaults.CAMP_FB_SHARE_DESC), 
						formatedContent(Constants.Defaults.CAMP_FB_SHARE_LINK), 
						formatedContent(Constants.Defaults.CAMP_FB_SHARE_IMAGE));
			} else {
				LOG.warn("connect Facebook failed");
			}
		} catch (Exception e) {
            Utils.printException(e, LOG);
        }
		
		super.onFacebookConnectCallback(success);
	}
	
	/**
	 * A successful share is tracked as an FB action on the campaign. The same pattern repeats in
	 * the email, WhatsApp, SMS and Twitter callbacks below, each using its own action type.
	 */
	@Override
	protected void onFacebookShareCallback(boolean success) {
		
        LOG.info("onFacebook share callback is sucess: " + success);
		
		if (success) {
			TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.FB, 
					SClientManager.TrackObjectType.CAMPAIGN, mCampaign.getId());
		}
		
		super.onFacebookShareCallback(success);
	}

	/**
	 * Sends with a null first argument and the title and body built from the campaign's email
	 * templates; nothing is sent when no campaign is loaded.
	 */
	@Override
	protected void shareByEmail() {
		
        LOG.info("share by Email");

		try {			
			if (mCampaign != null) {
				String formattedContent = formatedContent(Constants.Defaults.CAMP_EMAIL_SHARE_MSG);
				shareByEmail(null, formatedContent(Constants.Defaults.CAMP_EMAIL_SHARE_TITLE), formattedContent);				
			} 
		} catch (Exception e) {
            Utils.printException(e, LOG);
        }
		
	}
	
	@Override
	protected void onEmailShareCallback(boolean success) {
		
        LOG.info("onEmail share callback is success: " + success);
		
		if (success) {
			TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.EMAIL, 
					SClientManager.TrackObjectType.CAMPAIGN, mCampaign.getId());
		}
		
		super.onEmailShareCallback(success);
	}
	
	@Override
	protected void shareBySMS() {
		
        LOG.info("share by SMS");

		shareBySMS(formatedContent(Constants.Defaults.CAMP_SMS_SHARE_MSG));
	}
	
	@Override
	protected void onWhatsAppShareCallback(boolean success) {
		
        LOG.info("on Whats app share Callback is success: " + success);
		
		if (success) {
			TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.WHATS_APP, 
					SClientManager.TrackObjectType.CAMPAIGN, mCampaign.getId());
		}
		
		super.onWhatsAppShareCallback(success);
	}
	
	/**
	 * WeChat reuses the WhatsApp share message template.
	 */
	@Override
	protected void shareByWeChat() {
		
        LOG.info("share by WeChat");

		shareByWeChat(formatedContent(Constants.Defaults.CAMP_WHTATSPP_SHARE_MSG));
	}
	
	@Override
	protected void shareByWhatsApp() {
		
        LOG.info("share by WhatsApp");

		shareByWhatsApp(formatedContent(Constants.Defaults.CAMP_WHTATSPP_SHARE_MSG));
	}
	
	@Override
	protected void onSMSShareCallback(boolean success) {
		
        LOG.info("onSMS share callback is success: " + success);
		
		if (success) {
			TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.SMS, 
					SClientManager.TrackObjectType.CAMPAIGN, mCampaign.getId());
		}
		
		super.onSMSShareCallback(success);
	}
	
	@Override
	protected void shareByTwitter() {
		
        LOG.info("shareBy Twitter");

		shareByTwitter(formatedContent(Constants.Defaults.CAMP_TWITTER_SHARE_MSG));
	}
	
	@Override
	protected void onTwitterShareCallback(boolean success) {
		
        LOG.info("on Twitter share callback");
		
		if (success) {
			TrackingTask.trackActionAsync(getActivity(), SClientManager.TrackActionType.TWITTER, 
					SClientManager.TrackObjectType.CAMPAIGN, mCampaign.getId());
		}
		
		super.onTwitterShareCallback(success);
	}
	
	/**
	 * Only RESULT_OK results are acted on, and super always runs. After app sign-in, a club flag
	 * of true from a member proceeds to the claim; anything else moves on to club sign-in. The
	 * claim path shows the confirm dialog for POINT and creates the coupon for OPEN or STAMP;
	 * other subtypes do nothing. Follow, Facebook and share re-run their click handling, so the
	 * sold-out and connectivity checks apply again.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
        LOG.info("on Activity Result");

		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == MY_COUPON_BTN_TRING_LOGIN_REQUEST_CODE) {
				// getExtras() is read without a null check, so a RESULT_OK for this code is
				// expected to carry an Intent with extras.
				if (data.getExtras().containsKey("SignUpFragment:ClubSignIn")) {
					if (data.getExtras().getBoolean("SignUpFragment:ClubSignIn") && getClientDataManager().isMemeber(getActivity())) {
						SCampaign.SubType subType = mCampaign.getSubType();
						if (subType == SCampaign.SubType.POINT) {
							showConfirmDialog();
						} else if (subType == SCampaign.SubType.OPEN || subType == SCampaign.SubType.STAMP) {
							callbackGetNow();
						}
					} else {
						requestClubLoginForResult(null, true, MY_COUPON_BTN_CLUB_LOGIN_REQUEST_CODE);
					}
				} else {
					requestClubLoginForResult(null, true, MY_COUPON_BTN_CLUB_LOGIN_REQUEST_CODE);
				}
			} else if (requestCode == MY_COUPON_BTN_CLUB_LOGIN_REQUEST_CODE) {
				SCampaign.SubType subType = mCampaign.getSubType();
				if (subType == SCampaign.SubType.POINT) {
					showConfirmDialog();
				} else if (subType == SCampaign.SubType.OPEN || subType == SCampaign.SubType.STAMP) {
					callbackGetNow();
				}  
			} else if (requestCode == FOLLOW_BTN_REQUEST_CODE) {
				if (getClientDataManager().isSignedIn(getActivity())) {
					onClick(mFollowBtn);
				}
			} else if (requestCode == FACEBOOK_BTN_REQUEST_CODE) {
				if (getClientDataManager().isSignedIn(getActivity())) {
					mFacebookBtn.performClick();
				}
			} else if (requestCode == SHARE_BTN_REQUEST_CODE) {
				if (getClientDataManager().isSignedIn(getActivity())) {
					mShareBtn.performClick();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStart() {
		// Records the screen view under the name "Offer Details"; a tracking failure is only
		// logged.
		super.onStart();

        try {
			TrackingUtils.trackViewName(getActivity(), "Offer Details");
		} catch (Exception e) {
            Utils.printException(e, LOG);
        }
	}

	@Override
	public void onStop() {
		// Clears only this fragment's reference to the adapter. The next loadCampaign or
		// onChangeLocation assigns a new one, and the null check in loadCampaign skips notifying
		// while it is null.
		if (mImagesAdapter != null) {
			mImagesAdapter = null;
		}
		super.onStop();
	}
}
