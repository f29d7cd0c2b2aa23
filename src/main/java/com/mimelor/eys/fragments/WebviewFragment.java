/*
 * Sets up a WebView once the view exists and leaves every content hook of MimelorFragment empty or
 * returning false. initializeView attaches a WebViewClient, applies the settings and the title,
 * and then starts the load. The client shows the activity's indeterminate progress spinner from
 * the start of each page until it finishes. onKeyUp sends the back key to the WebView's own
 * history.
 */
package com.mimelor.eys.fragments;

import android.graphics.Bitmap;
import android.net.MailTo;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mimelor.eys.R;

/**
 * Shows the page of the "weburl" argument in a WebView, with the optional "title" argument as
 * title. Links load in the same WebView; mailto links open an email intent.
 */
public class WebviewFragment extends MimelorFragment {

	WebView mWebView;

	public WebviewFragment() {
		super(R.layout.web_view);
	}

	@Override
	protected void initializeView() {
		// mWebView is only assigned here, which is why onKeyUp checks it for null.
		mWebView = (WebView) getView().findViewById(R.id.webView);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// These callbacks can run while the fragment has no activity, so the spinner is
				// only changed when one is attached.
				if (getSherlockActivity() != null) {
					getSherlockActivity().setProgressBarIndeterminateVisibility(true);
				}
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url != null && url.startsWith("mailto:")) {
					MailTo mt = MailTo.parse(url);
					startActivity(SignUpTermsAndCondsFragment.newEmailIntent(getActivity(), mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc()));
					return true;
				}
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (getSherlockActivity() != null) {
					getSherlockActivity().setProgressBarIndeterminateVisibility(false);
				}
				super.onPageFinished(view, url);
			}
		});
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		// Overview mode together with the wide viewport zooms the page out so its width fits the
		// screen when it first loads.
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		if (getArguments().getString("title") != null) {
			setTitle(getArguments().getString("title"));
		}
		// The load starts after the client is attached, so the first page also turns the spinner
		// on and off.
		mWebView.loadUrl(getArguments().getString("weburl"));
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The back key steps back through the page history before leaving the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
			return false;
		}
		return super.onKeyUp(keyCode, event);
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
}
