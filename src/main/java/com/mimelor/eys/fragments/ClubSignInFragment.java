/*
 * Sign-in form for a club member: it checks that the id and password are filled in, verifies them
 * through the client data manager, and on success either opens a pending home-screen menu or
 * closes with RESULT_OK. The MimelorFragment base drives the hooks. initializeView binds the
 * fields and buttons, and loadView pre-fills the id from stored membership info and shows the app
 * version. The content-update hooks return false or do nothing. onClick sends the sign-in button
 * to attemptLogin and the forgot-password and learn-more buttons to other fragments. mClubAuthTask
 * is non-null while a request is in flight, and attemptLogin ignores taps during that time.
 */
package com.mimelor.eys.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.mimelor.SClientManager;
import com.mimelor.SRequest;
import com.mimelor.eys.Constants;
import com.mimelor.eys.R;
import com.mimelor.eys.MimelorFragmentActivity;
import com.mimelor.eys.MimelorHomeActivity;
import com.mimelor.model.SUser;
import com.mimelor.utils.ButtonPlus;
import com.mimelor.utils.EditTextPlus;
import com.mimelor.utils.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClubSignInFragment extends MimelorFragment implements View.OnClickListener {
	
	private Logger LOG    = LoggerFactory.getLogger(getClass());
	private EditTextPlus edClubId;
	private EditTextPlus edClubPassword;
	private ButtonPlus btnSignIn;
	private ButtonPlus btnForgotPassword;
	private ButtonPlus btnLearnMore;
	private ButtonPlus btnNotAMember;
	private TextView releaseNoTextView;
	
	private SRequest.AsyncTask mClubAuthTask;

	public ClubSignInFragment() {
		super(R.layout.club_sign_in);
	}
	
	/**
	 * Attempts to authenticate the club member specified by the sign-in form.
	 * If fields are missing, an alert is shown and no actual login attempt is made.
	 */
	private void attemptLogin() {
		// Blocks a second credential request while one is pending; onCompleteRequest clears the
		// field.
		if (mClubAuthTask != null) {
			return;
		}
		
		// Store values at the time of the login attempt.
		String clubId = edClubId.getText().toString().trim();
		// Both values are trimmed, so a field holding only spaces counts as empty below.
		String clubPassword = edClubPassword.getText().toString().trim();


		String popupTitle = Constants.Defaults.APP_NAME.getValue(getActivity());
		String popupMessage = "";


		boolean isPass = false;
		// Both fields empty gives the all-mandatory-fields message. Otherwise the first empty
		// field's label replaces the ***fieldname*** placeholder: an id with an empty password
		// gives the provide-information message naming the password field.
		if(TextUtils.isEmpty(clubId) && TextUtils.isEmpty(clubPassword)){
			popupMessage = Constants.Defaults.MSG_COMPLETE_ALL_MANDATORY_FIELDS.getValue(getActivity());


		} else if(TextUtils.isEmpty(clubId)){
			String str = Constants.Defaults.MSG_ENTER_INFORMATION.getValue(getActivity());
			popupMessage = str.replace("***fieldname***",getString(R.string.club_account_id_text));


		} else if(TextUtils.isEmpty(clubPassword)){
			String str = Constants.Defaults.MSG_PROVIDE_INFORMATION.getValue(getActivity());
			popupMessage = str.replace("***fieldname***", getString(R.string.club_account_password_text));

		} else{
			isPass = true;
		}

		// Failed validation only shows an alert. The request is sent only when
		// showAlertIfNoInternet returns true.
		if (!isPass) {
			Utils.showAlertDialog(false, getActivity(), popupTitle, popupMessage, null);
		} else if (Utils.showAlertIfNoInternet(getActivity())) {


			hideKeyboard();
			mClubAuthTask = getClientDataManager().requestCheckMemberCredentials(getActivity(), clubId, clubPassword, new SRequest.AsyncTaskListner() {

                @Override
                public void onStartRequest() {
                    showLoadingView();
                }

                @Override
                public void onCompleteRequest(SRequest.Response response) {

                    // Cleared first, so the user can try again after a failed attempt.
                    mClubAuthTask = null;
                    hideLoadingView();

                    if (response != null && response.success) {
						// A menu type other than NONE, stored in the arguments under the pending
						// key, opens the home screen at that menu. Otherwise the calling activity
						// gets RESULT_OK and this screen closes.
						Constants.MenuType requestedType = Constants.MenuType.detachFrom(getArguments(), "PENDING_REQUESTED_MENUTYPE");
						if (requestedType != Constants.MenuType.NONE) {

							MimelorHomeActivity.fireHomeScreenIntent(getActivity(), requestedType, null);

						} else {
							getActivity().setResult(Activity.RESULT_OK);
							getActivity().finish();
						}

                    } else {
                        // Both a failed response and a null response go to the alert helper.
                        Utils.showAlertDialog(getActivity(), response);
                    }

                }
            });

		}		
				
	}

	@Override
	protected void initializeView() {
		try {
			// If setting the background or title fails, the error is logged and view binding below
			// still runs.
			getView().getRootView().setBackgroundColor(getResources().getColor(R.color.general_bg));
			setTitle(getResources().getString(R.string.club_signin_title));

		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
		
		edClubId = (EditTextPlus) getView().findViewById(R.id.edClubID);
		edClubPassword = (EditTextPlus) getView().findViewById(R.id.edClubPassword);
		
		btnSignIn = (ButtonPlus) getView().findViewById(R.id.btnClubSignIn);
		btnForgotPassword = (ButtonPlus) getView().findViewById(R.id.btnClubForgetPassword);
		btnLearnMore = (ButtonPlus) getView().findViewById(R.id.btnClubLearnMore);
		btnNotAMember = (ButtonPlus) getView().findViewById(R.id.btnClubNotAMember);
		releaseNoTextView = (TextView) getView().findViewById(R.id.releaseVerStrEditText);

		btnSignIn.setOnClickListener(this);
		btnForgotPassword.setOnClickListener(this);
		btnLearnMore.setOnClickListener(this);
		btnNotAMember.setOnClickListener(this);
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
		// Pre-fills the id field from stored membership access data, when there is any.
		SUser.MembershipInfo memberShipInfo = getClientDataManager().getMembershipInfo(getActivity());
		if (memberShipInfo != null && memberShipInfo.getAccess() != null) {
			edClubId.setText(memberShipInfo.getAccess());
		}	
		
		// When isMemeber returns true, the id field is locked and only the password can be edited.
		if (getClientDataManager().isMemeber(getActivity())) {
			edClubId.setEnabled(false);			
		}
		releaseNoTextView.setText(Utils.getAppVersionNo(getActivity()));
	}

	@Override
	protected boolean shouldUpdateContent() {
		return false;
	}

	@Override
	protected boolean updateContentInBackground() {
		return false;
	}

	@Override
	protected void refreshView() {
		
	}

	@Override
	public void onClick(View view) {
		
		if (view == btnSignIn) {
			attemptLogin();
			
		} else if (view == btnForgotPassword) {
			// The link comes from a server default and falls back to a built-in address when it is
			// missing or empty.
			String weburl = SClientManager.getInstance().getServerDefault(getActivity(), "MEMBER_FORGOT_PASWORD_WEB_LINK");
			if (weburl==null || weburl.length()==0)
				weburl = "https://www.shop.example/PromotionsEvents/tabid/58/ctl/SendPassword/Default.aspx?returnurl=https%3a%2f%2fwww.shop.example%2fPromotionsEvents.aspx";

			Bundle bundle = new Bundle();
			bundle.putString("weburl", weburl);
			bundle.putString("title", getResources().getString(R.string.app_name));
			MimelorFragmentActivity.fireFragmentIntent(getActivity(), WebviewFragment.class, bundle);
			
		} else if (view == btnLearnMore) {
			MimelorFragmentActivity.fireFragmentIntent(getActivity(), RewardsLearnMoreFragment.class, null);
			
		} else if (view == btnNotAMember) {
			                  
		}

        
    }

}
