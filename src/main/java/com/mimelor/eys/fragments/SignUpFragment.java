/*
 * Registers a new email account from a sign-up form and reports the outcome back to whoever opened
 * the screen. initializeView binds the views and wires the date-of-birth picker, the gender
 * dialog, the member checkbox and the submit button. Submit runs attemptSignUp, which reads the
 * fields, converts the birth date, checks them in a fixed order and either shows the first problem
 * in an alert or calls requestSignUp. requestSignUp starts the request with this fragment as the
 * listener. mAuthTask blocks a second submit while a request runs; it is cleared in
 * onCompleteRequest and cancelled in onDestroy.
 */
package com.mimelor.eys.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import com.mimelor.SClientManager;
import com.mimelor.SRequest;
import com.mimelor.eys.Constants;
import com.mimelor.eys.R;
import com.mimelor.model.SUser;
import com.mimelor.utils.EditTextPlus;
import com.mimelor.utils.ScrollViewPlus;
import com.mimelor.utils.TextViewPlus;
import com.mimelor.utils.TrackingUtils;
import com.mimelor.utils.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignUpFragment extends MimelorFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, SRequest.AsyncTaskListner {

	/**
	 * Key for the boolean extra that carries the member checkbox state in the result intent;
	 * SignUpTermsAndCondsFragment.onActivityResult reads it back.
	 */
	public static final String IS_CLUB_SIGN_IN_PARAMS = "SignUpFragment:ClubSignIn";
	public static final boolean isMobileFieldOptional = false;

	/**
	 * Request code SignUpTermsAndCondsFragment uses when it starts this screen for a result, and
	 * checks again when that result arrives.
	 */
	public static final int SIGN_UP_CALL_REQUEST_CODE = 1112;

	// UI references. 
	private Logger LOG = LoggerFactory.getLogger(getClass());
	private EditTextPlus mEmailView;
	private EditTextPlus mPasswordView;
	private EditTextPlus mConfirmPasswordView;
	private EditTextPlus mFirstNameView;
	private EditTextPlus mLastNameView;
	private EditTextPlus mMobileView;
	private TextViewPlus mGenderView;
	private TextViewPlus mDOBTextView;
	private EditTextPlus mClubIdTextView;
	private EditTextPlus mClubPasswordTextView;
	private EditTextPlus vFocusingView;
	private Button mSubmitBtn;
	private CheckBox mCheckboxIsMember ;
	private ScrollViewPlus scrollMain;
	
	// Values for email and password at the time of the check login attempt.
	private String mEmail;
	private String mPassword;
	private String mFirstName;
	private String mLastName;
	private String mMobile;
	private String mGender;
	private String mDOB; 
	private String mClubId; 
	private String mConfirmPassword;
	private String mClubPassword;
	
	private LinearLayout mLinearClubId;
	private LinearLayout mLinearClubPassword;  
	private CheckBox mIsAcceptEmailNotification;
	private LinearLayout llContainers;

	/**
	 * Non-null while a create-user request is running, which makes attemptSignUp return at once;
	 * onCompleteRequest sets it to null and onDestroy cancels it.
	 */
	private SRequest.AsyncTask mAuthTask;

	// Initializes a new instance.
	public SignUpFragment() {
		super(R.layout.sign_up);
	}

	@Override
	protected void initializeView() {
		mCheckboxIsMember = (CheckBox) getView().findViewById(R.id.chkSignUpMember);
		mCheckboxIsMember.setOnCheckedChangeListener(this); 
		
		mLinearClubId = (LinearLayout) getView().findViewById(R.id.llSignUpClubId);
		mLinearClubPassword = (LinearLayout) getView().findViewById(R.id.llSignUpClubPassword);   
		
		mClubPasswordTextView = (EditTextPlus) getView().findViewById(R.id.edSignUpClubPassword); 
		
		// Runs before the other views are bound, so it may only touch the checkbox and the two
		// layouts looked up just above.
		reloadUIForClub313Member();
		
		// Set up the login form.
		mClubIdTextView = (EditTextPlus) getView().findViewById(R.id.edSignUpMemberId);
		llContainers = (LinearLayout)getView().findViewById(R.id.llSignUpContainers);
		
		mEmailView = (EditTextPlus) getView().findViewById(R.id.edSignUpEmail);
		
		try {
			getView().getRootView().setBackgroundColor(getResources().getColor(R.color.tring313_listing_bg));
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
		
		mPasswordView = (EditTextPlus) getView().findViewById(R.id.edSignUpPassword);  
		mConfirmPasswordView = (EditTextPlus) getView().findViewById(R.id.edSignUpConfirmPassword); 

		mFirstNameView = (EditTextPlus) getView().findViewById(R.id.edSignUpFirstName); 
		mLastNameView = (EditTextPlus) getView().findViewById(R.id.edSignUpLastName);
		mMobileView = (EditTextPlus) getView().findViewById(R.id.edSignUpMobile);    
		mGenderView = (TextViewPlus) getView().findViewById(R.id.edSignUpGender);   
		mDOBTextView = (TextViewPlus) getView().findViewById(R.id.edSignUpDOB);   	 
		mSubmitBtn = (Button) getView().findViewById(R.id.btnSignUpSubmit); 
		mIsAcceptEmailNotification = (CheckBox) getView().findViewById(R.id.chkSignUpAgreeReceiveInfo);

		/*move focus off the input fields when the form is touched*/
		scrollMain = (ScrollViewPlus)getView().findViewById(R.id.scrollSingUp);
		// Returning false leaves the scroll gesture to the scroll view; focusing the container
		// pulls focus away from any edit text.
		scrollMain.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(!llContainers.isFocused()) 
					llContainers.requestFocus();
				return false;
			}
		});
		
		/*select dob from dialog*/
		mDOBTextView.setClickable(true);
		// TYPE_NULL stops typing, so the text only changes through the date dialog.
		mDOBTextView.setInputType(InputType.TYPE_NULL);  
		
		mDOBTextView.setOnClickListener(new View.OnClickListener() {
			
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				/*dialog for dob*/
				DatePickerDialog dpd = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
					
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// monthOfYear counts from zero, so day 5, month 0, year 1990 gives
						// "05-01-1990", which is reparsed and shown as "05 Jan 1990" in the
						// default locale; attemptSignUp later parses that shown form with "dd MMM
						// yyyy". If parsing fails, the numeric string is shown instead.
						String date = String.format(Locale.getDefault(), "%02d-%02d-%04d", dayOfMonth, (monthOfYear + 1), year);
						
						String strFormated = date;
						try {
							DateFormat formatter = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
							Date dob = formatter.parse(date);
							
							DateFormat formatter1 = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
							strFormated = formatter1.format(dob);
						} catch (ParseException e) {
							strFormated = date;
						}
						
						mDOBTextView.setText(strFormated);
					}
				}, 1980, 1, 1);
				
				try {
					DatePicker dp = dpd.getDatePicker();
					Calendar cal = Calendar.getInstance();
					// Caps the picker at today minus 13 years, so a later birth date cannot be
					// chosen; any failure here is only logged and the dialog still opens.
					cal.add(Calendar.YEAR, -13);
					dp.setMaxDate(cal.getTimeInMillis());
				} catch (Exception e) {
					Utils.printException(e, LOG);
				}
				dpd.show();
				
			}
		});

		mSubmitBtn.setOnClickListener(this);

		mGenderView.setClickable(true);  
		mGenderView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				// The positive button stores the male label and the negative button the female
				// label; requestSignUp later maps this text to a gender by substring.
				new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.select_gender_text))
				.setPositiveButton(getString(R.string.male_text), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mGenderView.setText(getString(R.string.male_text));  
					}
				})
				.setNegativeButton(getString(R.string.female_text), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mGenderView.setText(getString(R.string.female_text));
					}
				})    
				.show();
			}
		});

		// The value is only logged; nothing else in this fragment uses it.
		Constants.MenuType requestedType = Constants.MenuType.detachFrom(getArguments(), "PENDING_REQUESTED_MENUTYPE");
		LOG.debug("signup requestedType: " + requestedType);
	}


	@Override
	protected void loadView() {
		setTitle("Sign Up");		
	}


	@Override
	protected void loadContentInBackground() {
	}


	@Override
	protected void refreshView() {

	} 


	@Override
	protected boolean shouldLoadDatabaseIfRequired() {
		return false;
	}


	@Override
	protected boolean shouldUpdateContent() {
		return false;
	}


	@Override
	protected boolean updateContentInBackground() {
		return false;
	}


	// Attempts to register the account specified by the login form.
	// If there are form errors (invalid email, missing fields, etc.),
	// the errors are presented and no actual login attempt is made.
	private void attemptSignUp() {
		// Ignores taps while a request is in flight.
		if (mAuthTask != null) {
			return;
		}

		/*selected gender and birthday*/
		mFirstName = mFirstNameView.getText().toString();
		mLastName = mLastNameView.getText().toString();
		mMobile = mMobileView.getText().toString();
		mGender = mGenderView.getText().toString(); 
		mDOB = mDOBTextView.getText().toString();
		
		/*dob format yyyy-MM-dd*/
		String strFormated = null;
		// Converts the displayed date to "yyyy-MM-dd", e.g. "05 Jan 1990" becomes "1990-01-05". If
		// the field is empty or the text can't be parsed, mDOB keeps the raw text. requestSignUp's
		// own parse then fails and the date sent is null.
		if(mDOB != null && mDOB.length() > 0) {
			try {
				DateFormat formatter = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
				Date dob = formatter.parse(mDOB);
				
				DateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				strFormated = formatter1.format(dob);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		
		if(strFormated != null)
			mDOB = strFormated;

		// Store values at the time of the login attempt.
		mEmail = mEmailView.getText().toString();
		mPassword = mPasswordView.getText().toString();
		mConfirmPassword = mConfirmPasswordView.getText().toString();

		// Starts as true and only the fully valid paths set it to false, so every branch that only
		// sets a message keeps the request from being sent.
		boolean cancel = true;

		String popupTitle = Constants.Defaults.APP_NAME.getValue(getActivity());
		String popupMessage = "";
		// Validate the form fields in order.
		if (TextUtils.isEmpty(mEmail) && TextUtils.isEmpty(mPassword) && TextUtils.isEmpty(mLastName) && TextUtils.isEmpty(mFirstName)) {
			String message = Constants.Defaults.MSG_COMPLETE_ALL_MANDATORY_FIELDS.getValue(getActivity());
			popupMessage = message;
		}
		else if (TextUtils.isEmpty(mFirstName)) {
			String message = Constants.Defaults.MSG_PROVIDE_INFORMATION.getValue(getActivity());
			popupMessage = message.replace("***fieldname***", getString(R.string.first_name_field_text));
		}else if (TextUtils.isEmpty(mLastName)) {
			String message = Constants.Defaults.MSG_PROVIDE_INFORMATION.getValue(getActivity());
			popupMessage = message.replace("***fieldname***", getString(R.string.last_name_field_text));
		}
		else if (TextUtils.isEmpty(mEmail)) {
			String message = Constants.Defaults.MSG_ENTER_INFORMATION.getValue(getActivity());
			popupMessage = message.replace("***fieldname***", getString(R.string.your_password_text));
		} else if (mEmail.contains("@") && mEmail.contains(".")) {

			if (TextUtils.isEmpty(mPassword)) {
				String message = Constants.Defaults.MSG_ENTER_INFORMATION.getValue(getActivity());
				popupMessage = message.replace("***fieldname***", getString(R.string.password_field_text));
			}else if (mPassword.length() < 4) {
				String message = Constants.Defaults.MSG_PROVIDE_VALID_INFORMATION.getValue(getActivity());
				popupMessage = message.replace("***fieldname***", getString(R.string.password_text));
			} else if (!mPassword.equals(mConfirmPassword)) { 
				popupMessage = Constants.Defaults.MSG_PASSWORDS_DO_NOT_MATCH.getValue(getActivity()); 
			} else if (TextUtils.isEmpty(mMobile)) { 
				String message = Constants.Defaults.MSG_PROVIDE_INFORMATION.getValue(getActivity());
				popupMessage = message.replace("***fieldname***", getString(R.string.phone_number_text));
			} else if (!TextUtils.isEmpty(mMobile)) {
				/*validate only digit*/
				if(mMobile != null && mMobile.length() >= 8) {
					int i;
					for (i = 0; i < mMobile.length(); i++) {
						final char c = mMobile.charAt(i);
						if(!Character.isDigit(c)) {
							String message = Constants.Defaults.MSG_ENTER_VALID_INFORMATION.getValue(getActivity());
							popupMessage = message.replace("***fieldname***", getString(R.string.invalid_phone_number_text));
							break;
						}
					}
					
					// i reaches the length only when the loop ran to the end without hitting a
					// non-digit.
					if(i == mMobile.length()) {
						cancel = false;	
					}
				} else {
					String message = Constants.Defaults.MSG_ENTER_VALID_INFORMATION.getValue(getActivity());
					popupMessage = message.replace("***fieldname***", getString(R.string.invalid_phone_number_text));
				}
				
			} else {
				cancel = false;
			}
		} else {
			String message = Constants.Defaults.MSG_PROVIDE_VALID_INFORMATION.getValue(getActivity());
			popupMessage = message.replace("***fieldname***", getString(R.string.email_format_text));
		}

		//validate club member
		if(cancel == false && mCheckboxIsMember.isChecked()) {
			mClubId = mClubIdTextView.getText().toString();  
			mClubPassword = mClubPasswordTextView.getText().toString();

			if (TextUtils.isEmpty(mClubId)) { 
				String message = Constants.Defaults.MSG_ENTER_INFORMATION.getValue(getActivity());
				popupMessage = message.replace("***fieldname***", getString(R.string.club_account_id_text));

				cancel = true;
			} else if (TextUtils.isEmpty(mClubPassword)) {

				String message = Constants.Defaults.MSG_PROVIDE_INFORMATION.getValue(getActivity());
				popupMessage = message.replace("***fieldname***", getString(R.string.club_account_password_text));							

				cancel = true;
			}
		}

		// Validation errors appear under the app-name title. A valid form is sent only when
		// Utils.showAlertIfNoInternet returns true.
		if (cancel) {
			Utils.showAlertDialog(false, getActivity(), popupTitle, popupMessage, null); 
		} else if (Utils.showAlertIfNoInternet(getActivity())) {
			hideKeyboard();
			requestSignUp(); 
		}
	}

	/**
	 * Relies on the fields attemptSignUp just stored, including mDOB already converted to
	 * "yyyy-MM-dd".
	 */
	void requestSignUp() {
		Date date = null;
		try {
			DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			// An empty or unconverted mDOB throws here; the error is logged and date stays null.
			date = formatter.parse(mDOB);

		} catch (Exception e) {
			Utils.printException(e, LOG);
		}

		SUser.Gender gender = SUser.Gender.UNDEFINED;
		// "female" is tested first because it contains "male"; swapping the tests would map every
		// female choice to MALE. Text with neither word, such as an empty field, stays UNDEFINED.
		if(mGender.toLowerCase(Locale.getDefault()).contains("female")) {
			gender = SUser.Gender.FEMALE; 
		}else if(mGender.toLowerCase(Locale.getDefault()).contains("male")) {
			gender = SUser.Gender.MALE;
		}

		/*club id*/
		if(mCheckboxIsMember.isChecked()) {
			// The club ID is sent only for members; otherwise null is passed.
			mClubId = mClubIdTextView.getText().toString();
		} else {
			mClubId = null;
		}

		// Always registers an EMAIL account type. Passing this fragment as the listener routes the
		// request's start and finish to onStartRequest and onCompleteRequest.
		mAuthTask = getClientDataManager().requestCreateUserAndSignIn(getActivity(), mEmail,
				mPassword, SUser.AccountType.EMAIL, mFirstName, mLastName, gender, date, mMobile, mClubId, mClubPassword, mIsAcceptEmailNotification.isChecked(), this);
	
	}

	@Override
	public void onClick(View v) {
		if (v == mSubmitBtn) {
			attemptSignUp();
		}

	}

	@Override
	public void onDestroy() {
		// Cancels a request still running so it can't report back into a destroyed fragment.
		if (mAuthTask != null) {
			mAuthTask.cancel(true);
			mAuthTask = null;
		}
		super.onDestroy();

	}


	@Override
	public void onStart() {
		super.onStart();
		try {
			TrackingUtils.trackViewName(getActivity(), "Sign up");
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
	}

	@Override
	public void onStartRequest() {
		showLoadingView();		
	}

	@Override
	public void onCompleteRequest(SRequest.Response response) {
		hideLoadingView();
		// Clearing the task here lets the user submit again after a failed attempt.
		mAuthTask = null;
		if(response != null && response.success) { 

			// A successful sign-up first fetches the user's wallets; the success alert only
			// appears once that call completes.
			SClientManager.getInstance().requestUserWallets(getActivity(),
					new SClientManager.GetWalletListner() {

						@Override
						public void onStartRequest() {
							showLoadingView();
						}

						@Override
						public void onCompleteRequest(
								ArrayList<SUser.Wallet> wallets) {
							hideLoadingView();

							String message = Constants.Defaults.MSG_SIGN_UP_FIRST_TIME.getValue(getActivity());
							// Falls back to the bundled success text when the configured message
							// is empty.
							if(TextUtils.isEmpty(message))
								message = getString(R.string.signup_message_success);

							Utils.showAlertDialog(false, getActivity(), 
									Constants.Defaults.APP_NAME.getValue(getActivity()), 
									message, 
									new DialogInterface.OnClickListener() { 
										@Override
										public void onClick(DialogInterface dialog, int which) { 

											// When the caller passed the GetNowCallbacks key, this
											// screen was opened for a result. It broadcasts the
											// login change, returns RESULT_OK with the member flag
											// on the activity's own intent, and finishes.
											// Otherwise SigninFragment carries out the pending
											// operation from the arguments.
											if(getArguments().containsKey("RewardDetailsFragment:GetNowCallbacks")) {
												Utils.broadcastLoginStateChanged(getActivity());

												Intent intent = getActivity().getIntent(); 
												intent.putExtra(IS_CLUB_SIGN_IN_PARAMS, mCheckboxIsMember.isChecked());
												getActivity().setResult(Activity.RESULT_OK,intent); 
												getActivity().finish();
											} else {
												SigninFragment.performPendingRequestedOperation(getActivity(), getArguments());
											}

											dialog.dismiss();
										}
									});
						}
					});

		} else {
			// A failed or null response is passed to Utils to show as an alert.
			Utils.showAlertDialog(getActivity(), response);
		} 
	}


	/*Shows the club ID and club password fields only while the member box is checked.*/
	private void reloadUIForClub313Member() {
		// GONE, unlike INVISIBLE, also removes the rows' space from the layout.
		if (mCheckboxIsMember.isChecked() == true) {
			mLinearClubId.setVisibility(View.VISIBLE);
			mLinearClubPassword.setVisibility(View.VISIBLE);
		} else {
			mLinearClubId.setVisibility(View.GONE);
			mLinearClubPassword.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the member checkbox has this listener set here, and the check keeps other buttons
		// from changing the club rows.
		if (buttonView == mCheckboxIsMember)
			reloadUIForClub313Member();
	}
}
