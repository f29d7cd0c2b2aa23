/*
 * Shows the terms-of-use page from a configured URL in a WebView and continues to the sign-up form
 * from the right button. If the arguments carry the GetNowCallbacks key, sign-up is started for a
 * result and onActivityResult passes the member flag back to this activity's caller. Otherwise
 * sign-up starts as a plain screen and this activity finishes. WebClient shows a progress spinner
 * during loads and turns mailto links into email intents, and the back key walks the page history
 * first.
 */
package com.mimelor.eys.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mimelor.eys.Constants;
import com.mimelor.eys.R;
import com.mimelor.eys.MimelorFragmentActivity;
import com.mimelor.utils.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignUpTermsAndCondsFragment extends MimelorFragment {

	private Logger LOG = LoggerFactory.getLogger(getClass()); 
	public static final int SIGN_UP_TERMS_AND_CONDS_CALL_REQUEST_CODE = 1113;
	// WebView
	WebView mWebView;

	// Initializes a new instance.
	public SignUpTermsAndCondsFragment() {
		super(R.layout.web_view);
	}

	@Override
	protected void initializeView() {
		mWebView = (WebView) getView().findViewById(R.id.webView); 

		mWebView.setWebViewClient(new WebClient());
		setTitle("Terms of Use");  
		try {
			String termAndConditionUrl = Constants.Defaults.TERMS_OF_USE_URL.getValue(getActivity());

			mWebView.loadUrl(termAndConditionUrl); 
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			setRightButtonListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// bundle stays null, so sign-up gets no arguments, unless a pending menu type
					// is present; then the whole argument bundle is forwarded.
					Bundle bundle = null;

					Constants.MenuType requestedType = Constants.MenuType.detachFrom(getArguments(), "PENDING_REQUESTED_MENUTYPE");
					if (requestedType != null && requestedType != Constants.MenuType.NONE) {
						bundle = getArguments();
					} 
					// This path sends a fresh bundle holding only the flag, so a pending menu type
					// is not passed on here.
					if(getArguments().containsKey("RewardDetailsFragment:GetNowCallbacks")) {
						bundle = new Bundle();
						bundle.putBoolean("RewardDetailsFragment:GetNowCallbacks", true);
						MimelorFragmentActivity.fireFragmentIntentForResult(SignUpTermsAndCondsFragment.this, SignUpFragment.class, bundle, SignUpFragment.SIGN_UP_CALL_REQUEST_CODE); 
					} else {
						MimelorFragmentActivity.fireFragmentIntent(getActivity(), SignUpFragment.class, bundle); 
						// Finishing removes the terms screen, so backing out of sign-up doesn't
						// return here.
						getActivity().finish();
					} 
				}
			}); 
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}

		//open javascript and others options
		try {
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setLoadWithOverviewMode(true);
			mWebView.getSettings().setUseWideViewPort(true);
			mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		} catch (Exception e) {}

	}


	/*support email intent */
	public static Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
		// Type message/rfc822 targets email apps. EXTRA_EMAIL and EXTRA_CC take string arrays, so
		// single addresses are wrapped, and a null cc is stored as a null extra.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[]{cc});
		intent.setType("message/rfc822");
		return intent;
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

	}


	@Override
	protected void refreshView() {
	} 


	@Override
	protected boolean shouldUpdateContent() {
		return false;
	}


	@Override
	protected boolean updateContentInBackground() {
		return false;
	}  

	public class WebClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) { 
			// The check skips the spinner when the fragment has no activity.
			if (getSherlockActivity() != null) {
				getSherlockActivity().setProgressBarIndeterminateVisibility(true);
			}
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) { 
			boolean override = false;
			// A mailto link is parsed, handed to an email app and the page reloaded, and true
			// stops the WebView from loading it. Any other URL loads in the same WebView, and the
			// method returns false.
			if(url != null && url.startsWith("mailto:")) { 
				MailTo mt = MailTo.parse(url);
				Intent i = newEmailIntent(getActivity(), mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
				startActivity(i); 
				view.reload();
				override = true;
			} else {
				view.loadUrl(url);
			}  
			return override;
		}  
 
		@Override
		public void onPageFinished(WebView view, String url) {
			if (getSherlockActivity() != null) {
				getSherlockActivity().setProgressBarIndeterminateVisibility(false);
			}  
			super.onPageFinished(view, url);
		}
 
	} 
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		try {
			// While the page has history, the key goes back one page and returns false without
			// calling the superclass.
			if ( mWebView != null && mWebView.canGoBack()) {				
				mWebView.goBack();
				return false; 
			}
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}

		return super.onKeyUp(keyCode, event);
	} 
	
	/**
	 * Receives result for call request.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from the sign-up request copies the member flag, and only when it is
		// true. The activity finishes for every result, including a cancelled one.
		if (resultCode == Activity.RESULT_OK && requestCode == SignUpFragment.SIGN_UP_CALL_REQUEST_CODE) {
			Intent intent = getActivity().getIntent();
			
			if(data.getExtras().containsKey(SignUpFragment.IS_CLUB_SIGN_IN_PARAMS)) {
				boolean isSignInToClub = data.getExtras().getBoolean(SignUpFragment.IS_CLUB_SIGN_IN_PARAMS);
				if(isSignInToClub == true)
					intent.putExtra(SignUpFragment.IS_CLUB_SIGN_IN_PARAMS, isSignInToClub);
			}

			getActivity().setResult(Activity.RESULT_OK, intent);
		} 
		getActivity().finish();
	} 
}
