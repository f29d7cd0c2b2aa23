/*
 * Collects a new password twice and sends it along with a reset token taken from the fragment
 * arguments. initializeView reads the token and finishes the host activity when it is absent. The
 * reset button calls tryRestPassword, which checks the entries, needs a network connection and
 * starts a request held in mAuthTask. onCompleteRequest clears that task. On success it shows a
 * message whose button records that the first launch is over and reopens the home activity.
 */
package com.mimelor.eys.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.mimelor.SRequest;
import com.mimelor.eys.Constants;
import com.mimelor.eys.R;
import com.mimelor.eys.MimelorHomeActivity;
import com.mimelor.utils.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResetPasswordFragment extends MimelorFragment 
implements View.OnClickListener, SRequest.AsyncTaskListner{
	private Logger LOG 											= LoggerFactory.getLogger(getClass());
	
	private EditText mPasswordView;
	private EditText mConfirmPasswordView;
	
	/**
	 * Pending reset request; while it is non-null, tryRestPassword ignores further clicks.
	 */
	private SRequest.AsyncTask mAuthTask;
	
	/**
	 * Copied from the fields on each attempt; mPassword is the value requestResetPassword sends.
	 */
	private String mPassword, mConfirmPassword;
	
	private String mResetToken;
	
	
	public ResetPasswordFragment() {
		super(R.layout.reset_password);
	}
	
	@Override
	protected void initializeView() {
		setTitle(getResources().getString(R.string.app_name));
		
		try {
			getView().getRootView().setBackgroundColor(getResources().getColor(R.color.tring313_listing_bg));
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
		
		if(getArguments() != null && getArguments().containsKey("token")) {
			mResetToken = getArguments().getString("token");
		}
		// Without a token the host activity is finished, but the rest of this method still runs
		// and binds the views.
		if(mResetToken == null) {
			getActivity().finish();
		}
		
		mPasswordView = (EditText) getView().findViewById(R.id.passwordEditText);
		mConfirmPasswordView = (EditText) getView().findViewById(R.id.edResetPasswordConfirm);
		
		Button resetBtn = (Button) getView().findViewById(R.id.resetBtn);
		resetBtn.setOnClickListener(this);
	}
	
	@Override
	protected boolean shouldLoadDatabaseIfRequired() {
		return false;
	}

	@Override
	protected void loadContentInBackground() {
		// nothing
	}

	@Override
	protected void loadView() {
		// nothing
	}

	@Override
	protected void refreshView() {
		// nothing
	}
	
	private void tryRestPassword() {
		if(mAuthTask != null) {
			return;
		}

		// Store values at the time of the reset attempt.
		mPassword = mPasswordView.getText().toString();
		mConfirmPassword = mConfirmPasswordView.getText().toString();

		boolean cancel = false;

		String popup_title = Constants.Defaults.APP_NAME.getValue(getActivity());
		String popup_messge = "";

		// Check for a valid password.
		if(TextUtils.isEmpty(mPassword)) {
			popup_messge = Constants.Defaults.MSG_PROVIDE_NEW_PASSWORD.getValue(getActivity());
			cancel = true;
		} else if(mPassword.length() < 4) {
			popup_messge = Constants.Defaults.MSG_PROVIDE_VALID_INFORMATION.getValue(getActivity());
			popup_messge = popup_messge.replace("***fieldname***", getString(R.string.password_text));
			cancel = true;
		} else if(!mPassword.equals(mConfirmPassword)) {
			popup_messge = Constants.Defaults.MSG_PASSWORDS_DO_NOT_MATCH.getValue(getActivity());
			cancel = true;
		} 

		if(cancel) {
			Utils.showAlertDialog(false, getActivity(), popup_title, popup_messge, null);
		} else {
			// The keyboard is hidden and the request made only when showAlertIfNoInternet returns
			// true.
			if(Utils.showAlertIfNoInternet(getActivity())) {
				// force hide keyboard
				hideKeyboard();

				requestResetPassword();
			}
		}
	}

	void requestResetPassword() {
		mAuthTask = getClientDataManager().requestResetPassword(getActivity(), mResetToken, mPassword, this);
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
		tryRestPassword();
	}
	
	@Override
	public void onStartRequest() {
		showLoadingView();
	}

	@Override
	public void onCompleteRequest(SRequest.Response response) {
		hideLoadingView();
		// Cleared so the user can try again after a failure.
		mAuthTask = null;
		
		if(response == null || !response.success) {
			Utils.showAlertDialog(getActivity(), response);
		} else {
			Utils.showAlertDialog(false, getActivity(), Constants.Defaults.APP_NAME.getValue(getActivity()),
					Constants.Defaults.RESET_PASSWORD_SUCCESS_MSG.getValue(getActivity()), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								// Stores FIRST_TIME_LUNCH_APP_PREFS_KEY as false in
								// Home_MyPrefsFile with commit, which writes synchronously, so the
								// value is saved before the home activity starts.
								SharedPreferences sharedPreferences = getActivity().getSharedPreferences("Home_MyPrefsFile", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = sharedPreferences.edit();
								
								editor.putBoolean("FIRST_TIME_LUNCH_APP_PREFS_KEY", false);
								
								editor.commit();
								
								Intent intent = new Intent(getActivity(), MimelorHomeActivity.class);
								// CLEAR_TOP removes the activities above an existing home instance
								// instead of stacking a new one on top.
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								getActivity().startActivity(intent);
								
								getActivity().finish();
								
							} catch (Exception e) {
								Utils.printException(e, LOG);
							}
						}
					});
		}
	}
}
