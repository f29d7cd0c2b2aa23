/*
 * Collects an email address, checks its format locally, and asks the client data manager to send a
 * password reset, with this fragment as the listener for that request. The reset button's handler
 * validates the field and starts the task, keeping it in mAuthTask. onStartRequest and
 * onCompleteRequest show and hide the loading view and report the outcome. mAuthTask is set when a
 * request starts, cleared when it completes, and cancelled in onDestroy.
 */
package com.mimelor.eys.fragments;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.mimelor.SRequest;
import com.mimelor.eys.Constants;
import com.mimelor.eys.R;
import com.mimelor.utils.TrackingUtils;
import com.mimelor.utils.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForgotPasswordFragment extends MimelorFragment implements SRequest.AsyncTaskListner {

	private Logger LOG = LoggerFactory.getLogger(getClass());
	EditText mEmailTextView;
	SRequest.AsyncTask mAuthTask;
	Button mResetBtn;
	public ForgotPasswordFragment() {
		super(R.layout.forgot_password);
	}

	@Override
	protected boolean shouldLoadDatabaseIfRequired() {
		return true;
	}

	@Override
	protected void loadContentInBackground() {
		
	}

	@Override
	protected void loadView() {
		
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
	protected void initializeView() {
		setTitle(getResources().getString(R.string.app_name));
		try {
			getView().getRootView().setBackgroundColor(getResources().getColor(R.color.tring313_listing_bg));
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
		mEmailTextView = (EditText) getView().findViewById(R.id.edForgotPasswordEmail);
		mResetBtn = (Button) getView().findViewById(R.id.resetBtn);
		mResetBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Ignores taps while an earlier request is still held in mAuthTask.
				if (mAuthTask != null)
					return;
				
				String popupTitle = Constants.Defaults.APP_NAME.getValue(getActivity());
				String message = Constants.Defaults.MSG_PROVIDE_VALID_INFORMATION.getValue(getActivity());
				// One message serves both the empty case and the malformed case, with its
				// placeholder replaced by the email format text.
				String popupMessage = message.replace("***fieldname***", getString(R.string.email_format_text));
				
				String mEmail = mEmailTextView.getText().toString();
				
				if(TextUtils.isEmpty(mEmail)){
					Utils.showAlertDialog(false, getActivity(), popupTitle, popupMessage, null);
					return;
				}
				if(mEmail.contains("@") && mEmail.contains(".")){
					
				} else {
					Utils.showAlertDialog(false, getActivity(), popupTitle, popupMessage, null);
					return;
				}

				hideKeyboard();
				// Passing this fragment as the listener routes progress to onStartRequest and
				// onCompleteRequest below.
				mAuthTask = getClientDataManager().requestForgetPassword(getActivity(), mEmailTextView.getText().toString(), ForgotPasswordFragment.this);
			}
			
		});

	}
	
	@Override
	public void onStartRequest() {
		showLoadingView();
	}

	@Override
	public void onCompleteRequest(SRequest.Response response) {
		// Clearing the task first lets the user tap reset again after either outcome.
		mAuthTask = null;
		hideLoadingView();
		if(response != null && response.success){
			// On success, the dialog's button finishes the hosting activity; on any other result
			// the response is handed to the generic alert.
			Utils.showAlertDialog(false, getActivity(), Constants.Defaults.APP_NAME.getValue(getActivity()), Constants.Defaults.PASSWORD_RESET_MSG.getValue(getActivity()), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getActivity().finish();
				}
			});
		} else {
			Utils.showAlertDialog(getActivity(), response);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			TrackingUtils.trackViewName(getActivity(), "Reset Password Sreeen");
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
	}

	@Override
	public void onDestroy() {
		// A request still pending when the fragment is destroyed is cancelled before the base
		// teardown runs.
		if(mAuthTask != null) {
			mAuthTask.cancel(true);
		}
		super.onDestroy();
	}
	
	
}
