/*
 * Drives the sign-in screen. Email and password are checked locally and sent through the client
 * data manager. The Facebook button closes any existing Facebook session, opens a new one for read
 * with email and birthday permissions, then fetches the profile and sends its email, names, gender
 * and birthday in a Facebook sign-in request. Both paths store mAuthTask, which blocks another
 * attempt until onCompleteRequest clears it. On success the user's wallets are fetched, after a
 * one-time dialog for emails not yet recorded in preferences, and performPendingRequestedOperation
 * either finishes the activity or opens the home screen.
 */
package com.mimelor.eys.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.internal.SessionTracker;
import com.facebook.internal.Utility;
import com.facebook.model.GraphUser;
import com.mimelor.SClientManager;
import com.mimelor.SRequest;
import com.mimelor.eys.Constants;
import com.mimelor.eys.R;
import com.mimelor.eys.MimelorFragmentActivity;
import com.mimelor.eys.MimelorHomeActivity;
import com.mimelor.model.SUser;
import com.mimelor.utils.TrackingUtils;
import com.mimelor.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SigninFragment extends MimelorFragment implements View.OnClickListener,
        SRequest.AsyncTaskListner {

    private Logger LOG = LoggerFactory.getLogger(getClass());
    private Button mSignInBtn;
    private Button mFacebookSignInBtn;
    private Button mSignUpBtn;
    private Button mForgotPassBtn;
    private EditText mEmailView;
    private EditText mPasswordView;
    private String mEmail;
    private String mPassword;
    /**
     * Pending sign-in request. While it is non-null, attemptLogin and attemptFacebookSignin return
     * early; onCompleteRequest and onDestroy reset it to null.
     */
    private SRequest.AsyncTask mAuthTask;
    /**
     * Profile values read from Facebook and sent with the Facebook sign-in request; attemptLogin
     * clears the names so an email sign-in does not carry values from an earlier Facebook attempt.
     */
    private String mFirstName;
    private String mLastName;
    private Date mDob;
    private SUser.Gender mGender;

    public SigninFragment() {
        super(R.layout.sign_in);
    }

    /**
     * The screen has no content of its own to load or update, so these background hooks are empty
     * or return false.
     */
    @Override
    protected void loadContentInBackground() {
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
    protected boolean shouldLoadDatabaseIfRequired() {
        return true;
    }

    @Override
    protected void loadView() {

        setTitle(getResources().getString(R.string.app_name));
    }

    @Override
    protected void refreshView() {
    }

    @Override
    protected void initializeView() {

        mEmailView = (EditText) getView().findViewById(R.id.tvSignInEmail);
        // A failure setting the root background is logged and does not stop the rest of the view
        // setup.
        try {
            getView().getRootView().setBackgroundColor(
                    getResources().getColor(R.color.listing_bg));
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }

        mPasswordView = (EditText) getView().findViewById(R.id.passwordEditText);

        mSignInBtn = (Button) getView().findViewById(R.id.signinBtn);
        mFacebookSignInBtn = (Button) getView().findViewById(
                R.id.signinWithFacebookBtn);
        mSignUpBtn = (Button) getView().findViewById(R.id.signupBtn);
        mForgotPassBtn = (Button) getView()
                .findViewById(R.id.forgotPasswordBtn);
        mSignInBtn.setOnClickListener(this);
        mFacebookSignInBtn.setOnClickListener(this);
        mSignUpBtn.setOnClickListener(this);

        mPasswordView
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int id,
                            KeyEvent keyEvent) {
                        // IME_NULL is the action id delivered when Enter is pressed rather than an
                        // IME action button, so Enter in the password field submits the form.
                        if (id == EditorInfo.IME_NULL) {
                            attemptLogin();
                            return true;
                        }
                        return false;
                    }
                });

        mSignInBtn.setOnClickListener(this);
        mFacebookSignInBtn.setOnClickListener(this);
        mSignUpBtn.setOnClickListener(this);

        // The forgot-password screen opens without this fragment's arguments.
        mForgotPassBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MimelorFragmentActivity.fireFragmentIntent(getActivity(),
                        ForgotPasswordFragment.class, null);
            }
        });

        TextView releaseTextView = (TextView) getView().findViewById(
                R.id.releaseVerStrEditText);
    }

    /**
     * Dispatches by view identity. Sign-in checks connectivity inside attemptLogin; Facebook and
     * sign-up check before acting and stop when the helper returns false.
     */
    @Override
    public void onClick(View v) {

        if (v == mSignInBtn) {

            signinBtnCallback();

        } else if (v == mFacebookSignInBtn) {

            facebookSigninBtnCallback();
        } else if (v == mSignUpBtn) {
            if (Utils.showInternetConnectionErrorIfnoInternet(getActivity())) {

                signUpBtnCallback();
            }
        }
    }

    public void attemptLogin() {
        if (mAuthTask != null) {
            return;
        }

        // The connectivity helper returns true when the flow may continue.
        if (!Utils.showInternetConnectionErrorIfnoInternet(getActivity())) {
            return;
        }

        mEmail = mEmailView.getText().toString();
        mPassword = mPasswordView.getText().toString();
        mLastName = null;
        mFirstName = null;

        // Check for a valid email address and password.
        boolean cancel = false;
        String title=Constants.Defaults.APP_NAME.getValue(getActivity());
        String msg = "";
        if (TextUtils.isEmpty(mEmail) || TextUtils.isEmpty(mPassword)) {
            msg = Constants.Defaults.MSG_PROVIDE_VALID_INFORMATION.getValue(getActivity());
            // The ***fieldname*** placeholder in the configured message is replaced with the name
            // of the field that failed.
            msg = msg.replace("***fieldname***",
                    getString(R.string.email_or_password_text));
            cancel = true;
        } else if (!(mEmail.contains("@") && mEmail.contains("."))) {
            msg = Constants.Defaults.MSG_PROVIDE_VALID_INFORMATION.getValue(getActivity());
            msg = msg.replace("***fieldname***",
                    getString(R.string.email_format_text));
            cancel = true;
        } else if (mPassword.length() < 2) {
            msg = Constants.Defaults.MSG_PROVIDE_VALID_INFORMATION.getValue(getActivity());
            msg = msg.replace("***fieldname***",
                    getString(R.string.password_text));
            cancel = true;
        }
        
        if (cancel) {            
            Utils.showAlertDialog(false, getActivity(), title, msg, null);
        } else if (Utils.showAlertIfNoInternet(getActivity())) {
            hideKeyboard();

            // Storing the task blocks further attempts; this fragment is the listener, so
            // onStartRequest and onCompleteRequest receive its progress.
            mAuthTask = getClientDataManager().requestSignIn(getActivity(),
                    mEmail, mPassword, this);
        }
    }

    private void signinBtnCallback() {

        attemptLogin();
    }

    private void facebookSigninBtnCallback() {
        if (Utils.showInternetConnectionErrorIfnoInternet(getActivity())) {
            signInWithFacebook();
        }
    }

    private SessionTracker mSessionTracker = null;
    private Session mCurrentSession = null;

    /**
     * Ensures the login that follows starts without a cached token. An active session that is
     * still open is closed with its token cleared; with no active session, a new one is created,
     * made active and cleared.
     */
    private static void callFacebookLogout(Context context) {
        Session session = Session.getActiveSession();
        if (session != null) {

            if (!session.isClosed()) {
                session.closeAndClearTokenInformation();
            }
        } else {

            session = new Session(context);
            Session.setActiveSession(session);

            session.closeAndClearTokenInformation();
        }
    }

    /**
     * Starts a fresh Facebook login. After the logout, a SessionTracker with a no-op callback
     * supplies the current session. If it is missing or closed, a new session is built with the
     * app ID from the manifest metadata and made active. An unopened session is opened for read,
     * and its callback calls requestFBMe once opened. An already open session sends a me request
     * whose completion calls requestFBMe, which requests the profile again.
     */
    private void signInWithFacebook() {
        LOG.debug("signInWithFacebook()");
        callFacebookLogout(getActivity());

        mSessionTracker = new SessionTracker(getActivity().getBaseContext(),
                new Session.StatusCallback() {

                    @Override
                    public void call(Session session, SessionState state,
                            Exception exception) {
                    }
                }, null, false);

        String applicationId = Utility
                .getMetadataApplicationId(getActivity().getBaseContext());
        mCurrentSession = mSessionTracker.getSession();

        if (mCurrentSession == null || mCurrentSession.getState().isClosed()) {
            mSessionTracker.setSession(null);

            Session session = new Session.Builder(getActivity()
                    .getBaseContext()).setApplicationId(applicationId).build();
            Session.setActiveSession(session);
            mCurrentSession = session;
        }

        if (!mCurrentSession.isOpened()) {
            // Building the request from the fragment returns the login activity's result to this
            // fragment's onActivityResult, which passes it on to the active session.
            Session.OpenRequest openRequest = new Session.OpenRequest(this);

            if (openRequest != null) {
                openRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
                openRequest.setPermissions(Arrays.asList("email",
                        "user_birthday"));

                openRequest.setCallback(new Session.StatusCallback() {

                    @Override
                    public void call(Session session, SessionState state,
                            Exception exception) {

                        if (session.isOpened()) {

                            requestFBMe();
                        }
                    }
                });

                // SSO_WITH_FALLBACK tries the installed Facebook app first and falls back to a web
                // login dialog.
                openRequest
                        .setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);

                mCurrentSession.openForRead(openRequest);
            }
        } else {

            Request.newMeRequest(mCurrentSession,
                    new Request.GraphUserCallback() {

                        @Override
                        public void onCompleted(GraphUser user, Response response) {
                            requestFBMe();
                        }
                    }).executeAsync();
        }
    }

    /**
     * Fetches the Facebook user for the active session behind a loading overlay and passes email,
     * first and last name, gender and birthday to attemptFacebookSignin. A null user only removes
     * the overlay.
     */
    private void requestFBMe() {

        // This local reads the active session, not the mCurrentSession field it shadows.
        Session mCurrentSession = Session.getActiveSession();

        if (mCurrentSession != null) {
            Utils.addLoadingView(getActivity());
            LOG.debug("GraphUserCallback requesting me");
            Request.newMeRequest(mCurrentSession,
                    new Request.GraphUserCallback() {

                        @Override
                        public void onCompleted(GraphUser user, Response response) {
                            LOG.debug("GraphUserCallback.onCompleted");
                            Utils.removeLoadingView();
                            if (user != null) {

                                // birthday_date is read first, with the birthday property as
                                // fallback; either string is later parsed as MM/dd/yyyy.
                                String dobDt = (String) response.getGraphObject()
                                        .getProperty("birthday_date");
                                if (dobDt == null) {
                                    dobDt = (String) response.getGraphObject()
                                            .getProperty("birthday");
                                }
                                attemptFacebookSignin(
                                        (String) response.getGraphObject()
                                                .getProperty("email"),
                                        user.getFirstName(), user.getLastName(),
                                        (String) response.getGraphObject()
                                                .getProperty("gender"), dobDt);
                            }
                        }
                    }).executeAsync();
        }
    }

    /**
     * An OK result with request code 1113 comes from the sign-up flow started for a result in
     * signUpBtnCallback. The host activity then finishes with OK, carrying the club sign-in flag
     * only when it is true. The active Facebook session also receives the result so a pending
     * login can complete.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1113) {

                Intent intent = getActivity().getIntent();

                if (data.getExtras().containsKey("SignUpFragment:ClubSignIn")) {

                    boolean clubSignIn = data.getExtras().getBoolean("SignUpFragment:ClubSignIn");
                    if (clubSignIn) {
                        intent.putExtra("SignUpFragment:ClubSignIn", clubSignIn);
                    }
                }

                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        }

        Session.getActiveSession().onActivityResult(getActivity(), requestCode,
                resultCode, data);
    }

    /**
     * Turns Facebook profile fields into a sign-in request. It returns when a request is pending,
     * signs out the current client user, and shows an error dialog when both email and first name
     * are null.
     */
    private void attemptFacebookSignin(String email, String fName,
            String lName, String gender, String birthday) {

        if (mAuthTask != null) {
            return;
        }

        LOG.debug("signInFacebook(String email, String fName, String lName)");

        getClientDataManager().signOut(getActivity());

        if (email == null && fName == null) {

            Utils.showAlertDialog(getActivity(), getString(R.string.error_title),
                    null);

        } else {
            mEmail = email;
            mPassword = mEmail;
            mFirstName = fName;
            mLastName = lName;
            // Gender starts as UNDEFINED and is narrowed below only when a gender string is
            // present.
            mGender = SUser.Gender.UNDEFINED;

            String format = "MM/dd/yyyy";

            SimpleDateFormat formater = new SimpleDateFormat(format, Locale
                    .getDefault());
            // A birthday that does not parse as MM/dd/yyyy, such as a year-only value like "1990",
            // sets mDob to null.
            if (birthday != null) {
                try {
                    mDob = formater.parse(birthday);
                } catch (Exception e) {
                    mDob = null;
                }
            }

            if (gender != null) {

                // "female" is tested first because it contains "male". For example, "Female"
                // lowercases to "female" and becomes FEMALE, while "male" fails the first test and
                // becomes MALE.
                if (gender.toLowerCase(Locale.getDefault()).contains(
                        "female")) {
                    mGender = SUser.Gender.FEMALE;
                } else if (gender.toLowerCase(Locale.getDefault()).contains(
                        "male")) {
                    mGender = SUser.Gender.MALE;
                }
            }

            LOG.debug("FB acc email: " + mEmail + ", firstName: " + mFirstName
                    + ", lastName: " + mLastName + ", gender: " + mGender
                    + ", mDob: " + mDob);

            // The returned task is kept in mAuthTask, so both sign-in paths stay blocked until
            // onCompleteRequest.
            mAuthTask = getClientDataManager()
                    .requestFacebookSignInSynchronously(getActivity(), mEmail,
                            mFirstName, mLastName, mGender, mDob, null, this);
        }
    }

    /**
     * When the arguments carry the reward get-now callback key, the terms screen is started for a
     * result with code 1113, so onActivityResult can close this activity with OK. Otherwise it is
     * simply opened. Either way the current arguments are forwarded.
     */
    private void signUpBtnCallback() {
        if (getArguments().containsKey("RewardDetailsFragment:GetNowCallbacks")) {
            MimelorFragmentActivity.fireFragmentIntentForResult(this,
                    SignUpTermsAndCondsFragment.class, getArguments(),
                    1113);
        } else {
            MimelorFragmentActivity.fireFragmentIntent(getActivity(),
                    SignUpTermsAndCondsFragment.class, getArguments());
        }

    }

    /**
     * Runs after a successful sign-in and first broadcasts the login change. With
     * CLOSE_AFTER_COMPLETE it finishes the activity, setting RESULT_OK first only when
     * REQUEST_RESULT is also true. Otherwise it opens the home screen on the menu type detached
     * from PENDING_REQUESTED_MENUTYPE, or on OFFERS when that is NONE. A null activity does
     * nothing.
     */
    public static void performPendingRequestedOperation(Activity activity,
            Bundle argus) {

        if (activity != null) {

            Utils.broadcastLoginStateChanged(activity);
            Boolean closeAfterComplete = argus.getBoolean(
            		"CLOSE_AFTER_COMPLETE", false);

            if (closeAfterComplete) {

                if (argus.getBoolean("REQUEST_RESULT", false)) {

                    Intent i = activity.getIntent();
                    activity.setResult(Activity.RESULT_OK, i);

                }
                activity.finish();
            } else {

                Constants.MenuType requestedType = Constants.MenuType.detachFrom(argus,
                        "PENDING_REQUESTED_MENUTYPE");

                if (requestedType != Constants.MenuType.NONE) {
                    MimelorHomeActivity.fireHomeScreenIntent(activity, requestedType,
                            null);
                } else {
                    MimelorHomeActivity.fireHomeScreenIntent(activity,
                            Constants.MenuType.OFFERS, null);
                }
            }
        }
    }

    @Override
    public void onDestroy() {

        // Cancels a running sign-in request so it does not outlive the fragment.
        if (mAuthTask != null) {
            mAuthTask.cancel(true);
            mAuthTask = null;
        }

        super.onDestroy();
    }

    @Override
    public void onStart() {

        super.onStart();

        // Tracking failures are logged and do not interrupt onStart.
        try {
            TrackingUtils.trackViewName(getActivity(), "Sign in");
        } catch (Exception e) {
            Utils.printException(e, LOG);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStartRequest() {
        // The loading overlay shown here is hidden in onCompleteRequest.
        showLoadingView();
    }

    /**
     * Finishes either sign-in path. It clears mAuthTask so another attempt can start, then on
     * success fetches the wallets and runs the pending operation. An email already present in
     * SIGNED_IN_EMAILS_KEY goes straight to the wallet fetch. A new email first gets the
     * instructional dialog, the wallet fetch runs only from its button, and the email is recorded.
     * A null or failed response shows an error dialog.
     */
    @Override
    public void onCompleteRequest(SRequest.Response response) {
        hideLoadingView();
        mAuthTask = null;
        if (response != null && response.success) {
            SharedPreferences preferences = getActivity()
                    .getSharedPreferences("Home_MyPrefsFile",
                            Activity.MODE_PRIVATE);

            String currentEmails = preferences.getString(
                    "SIGNED_IN_EMAILS_KEY", "");

            // Recorded emails are stored as one concatenated string without separators and tested
            // by substring.
            if (!currentEmails.contains(mEmail)) {

                String message = Constants.Defaults.MSG_SIGN_IN_FIRST_TIME.getValue(getActivity());
                // An empty configured message falls back to the bundled string resource.
                if(TextUtils.isEmpty(message)){
                    message = getString(R.string.signin_instructional_msg);
                }
                Utils.showAlertDialog(getActivity(), message,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                SClientManager
                                        .getInstance()
                                        .requestUserWallets(
                                                getActivity(),
                                                new SClientManager.GetWalletListner() {
                                                    @Override
                                                    public void onStartRequest() {
                                                        showLoadingView();
                                                    }

                                                    @Override
                                                    public void onCompleteRequest(
                                                            ArrayList<SUser.Wallet> walletList) {
                                                        hideLoadingView();
                                                        performPendingRequestedOperation(
                                                                getActivity(),
                                                                getArguments());
                                                    }
                                                });
                            }
                        });

                // The email is recorded right after the dialog is shown, not when it is dismissed,
                // so later sign-ins with it skip the dialog.
                SharedPreferences.Editor edit = preferences.edit();

                currentEmails += mEmail;

                edit.putString("SIGNED_IN_EMAILS_KEY", currentEmails);
                edit.commit();
            } else {

                SClientManager.getInstance().requestUserWallets(getActivity(),
                        new SClientManager.GetWalletListner() {
                            @Override
                            public void onStartRequest() {
                                showLoadingView();
                            }

                            @Override
                            public void onCompleteRequest(
                                    ArrayList<SUser.Wallet> walletList) {
                                hideLoadingView();
                                performPendingRequestedOperation(getActivity(),
                                        getArguments());
                            }
                        });
            }
        } else {

            Utils.showAlertDialog(getActivity(), response);
        }
    }
}
