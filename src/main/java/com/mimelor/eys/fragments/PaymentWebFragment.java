/*
 * Runs a PayPal express-checkout page for one campaign purchase in a WebView and turns the page's
 * final redirect into either a confirmed coupon or a revoked purchase. loadContentInBackground
 * reads the campaign, token, transaction id, payment method and PayPal account from the arguments.
 * loadView hides the action bar, installs a WebViewClient and loads the sandbox or live checkout
 * URL. onPageFinished watches for the return host's "/paymentCancelled" and "/paymentSuccess"
 * paths. A success confirms the purchase and opens the downloaded coupon; a cancel, a load error
 * or missing parameters revoke it and show a dialog that finishes the activity. mProcessComplete
 * keeps the two outcomes one-shot, and revokeTask stops a second revoke request while one is
 * pending.
 */
package com.mimelor.eys.fragments;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.view.MenuItem;
import com.mimelor.SRequest;
import com.mimelor.eys.Constants;
import com.mimelor.eys.R;
import com.mimelor.eys.MimelorFragmentActivity;
import com.mimelor.model.SCampaign;
import com.mimelor.utils.Utils;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PaymentWebFragment extends MimelorFragment {

	/**
	 * Pending confirm request, kept so onDestroy can cancel it.
	 */
	private SRequest.AsyncTask mAsyncTask;
	private WebView mWebView;
	/**
	 * Set to false once confirmation starts, so later page loads no longer show the inline loading
	 * view.
	 */
	private boolean allowShowDialog=true;
	private Logger LOG = LoggerFactory.getLogger(getClass());

	public PaymentWebFragment()
	{
		super(R.layout.payment_webview);
	}

	@Override
	protected void initializeView() {
		mWebView = (WebView) getView().findViewById(R.id.webviewPayment);
	}

	@Override
	protected boolean shouldLoadDatabaseIfRequired() {
		return true;
	}

	public SCampaign mCampaign;
	public String mToken;
	public String mTransactionId;
	public SCampaign.PaymentMethod mPaymentMethod;
	public SCampaign.PaypalAccount mPaypalAccount;

	@Override
	protected void loadContentInBackground() {
		
		try {
			if (getArguments() != null && getArguments().containsKey("CAMPAIGN_ID")) {
				Integer campaignId = getArguments().getInt("CAMPAIGN_ID");
				mCampaign = getClientDataManager().getCampaignById(getActivity(), campaignId);
				LOG.debug("CampaingeId: " + campaignId +", Campaign: " + mCampaign.getName());
			} 
			
			if (getArguments()!=null){
				mToken = getArguments().getString("token");
				mTransactionId = getArguments().getString("transactionId");
				
				LOG.debug("token: "+ mToken +", transactionId: " + mTransactionId);
				
				// Enum.valueOf throws for a null or unknown name; the catch below then skips the
				// token check, and with mPaypalAccount null loadView loads no URL.
				mPaymentMethod = SCampaign.PaymentMethod.valueOf(getArguments().getString("paymentMethod"));
				mPaypalAccount = SCampaign.PaypalAccount.valueOf(getArguments().getString("paypalAccount"));
				LOG.debug("PaymentMethod: " + mPaymentMethod + ", paymentAccount: " + mPaypalAccount);
			}
			
			// The token builds the checkout URL and the transaction id is parsed for confirmation,
			// so both are needed.
			if (mToken==null || mTransactionId==null)
			{
				Utils.showAlertDialog(getActivity(), Constants.Defaults.EM_UNKNOWN.getValue(getActivity()),null);
				getActivity().finish();
			}
			
			
		} catch (Exception e) {
			Utils.printException(e,LOG);
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void loadView() {
		try {
			if (((MimelorFragmentActivity) getActivity()).getSupportActionBar()!=null)
			{
				((MimelorFragmentActivity) getActivity()).getSupportActionBar().hide();
			}
		} catch (Exception e) {
			Utils.printException(e,LOG);
		}


		mWebView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				LOG.debug("on receive ss error");
				Log.i("!!!!","ssl error = SSL Error received: " + error.getPrimaryError());
				// Cancelling the handler means a page with a certificate error is not loaded.
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				
				LOG.debug("should override url: " + url);
				view.loadUrl(url);

				return false;
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		        // Handle the error
				LOG.debug("receive error");
				// A load error is handled as a cancellation with no URL, which revokes the
				// purchase.
				cancelTransactionWithToken(null, "Internet connection error");
		        super.onReceivedError(view, errorCode, description, failingUrl);
		    }

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (allowShowDialog) {
					showInsideLoadingView();
				}
				LOG.debug("page start with url: " + url);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				hideInsideLoadingView();
				LOG.debug("page finished with url: +" + url);

				if (url!=null){
					try {
						// Matching is by prefix, so query parameters after these paths still
						// match, e.g. "<host>/paymentSuccess?token=EC-1&PayerID=P2".
						if (url.startsWith(getString(R.string.payment_return_host) + "/paymentCancelled"))
						{
							cancelTransactionWithToken(url, "Payment Canceled");
						}else if (url.startsWith(getString(R.string.payment_return_host) + "/paymentSuccess"))
						{
							paymentDoneWithURL(url);
						}
						
					} catch (Exception e) {
						Utils.printException(e,LOG);
					}
					
				}

				super.onPageFinished(view, url);
			}
		});

		if (mPaypalAccount != null) {
			LOG.debug("paypalAccount: " + mPaypalAccount);
			String redirectURL;
			// Both spellings of the sandbox constant pick the sandbox host; any other account uses
			// the live host. A token "EC-1" yields
			// ".../cgi-bin/webscr?cmd=_express-checkout-mobile&token=EC-1".
			if (mPaypalAccount == SCampaign.PaypalAccount.sandbox || mPaypalAccount == SCampaign.PaypalAccount.SANDBOX)
			{
				LOG.debug("sanbox account");
				redirectURL = String.format(getString(R.string.paypal_sandbox_host) + "/cgi-bin/webscr?cmd=_express-checkout-mobile&token=%s", mToken);
			}else{
				LOG.debug("paypal account");
				redirectURL = String.format(getString(R.string.paypal_host) + "/cgi-bin/webscr?cmd=_express-checkout-mobile&token=%s", mToken);	
			}
			mWebView.loadUrl(redirectURL);
		}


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

	/**
	 * Set when either outcome starts; afterwards cancelTransactionWithToken and paymentDoneWithURL
	 * do nothing.
	 */
	boolean mProcessComplete = false;

	/**
	 * Non-null while a revoke request is in flight; cleared in its completion callback.
	 */
	SRequest.AsyncTask revokeTask;
	/**
	 * Hides the web view, sends a revoke for mCampaign unless one is pending, and shows the
	 * message in a dialog whose button finishes the activity; url is not read.
	 */
	private void cancelTransactionWithToken(String url, String message)
	{

		try {
			if (!mProcessComplete){
				mWebView.setVisibility(View.GONE);
				// If a revoke from the home button is already pending, no second request is sent
				// and mProcessComplete stays false, but the dialog is still shown.
				if (revokeTask == null)
				{
					mProcessComplete = true;
					revokeTask = getClientDataManager().requestRevokePurchaseCoupon(getActivity(), mCampaign.getId(), new SRequest.AsyncTaskListner() {

						@Override
						public void onStartRequest() {
						}

						@Override
						public void onCompleteRequest(SRequest.Response response) {
							revokeTask = null;

						}
					});
				}
				Utils.showAlertDialog(true,getActivity(), Constants.Defaults.APP_NAME.getValue(getActivity()), message, new DialogInterface.OnClickListener() {

					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getActivity().finish();

					}
				});

			}
		} catch (Exception e) {
			Utils.printException(e,LOG);
		}
	}

	/**
	 * Confirms only when the success URL carries both token and PayerID; otherwise it takes the
	 * cancellation path.
	 */
	void paymentDoneWithURL(String url)
	{
		if (!mProcessComplete){

			try {
				LOG.debug("paymentDoneWithURL");
				// For "…/paymentSuccess?token=EC-1&PayerID=P2" this yields token "EC-1" and
				// PayerID "P2".
				Map<String, String> params = Utils.extractParams(url);
				String token = null; 
				String payerId = null;

				try {
					token = params.get("token");
					payerId = params.get("PayerID");

				} catch (Exception e) {
					Utils.printException(e,LOG);
				}


				if (token!=null && payerId!=null){
					mProcessComplete = true;

					allowShowDialog = false;
					// Sends the token and transaction id from the arguments, not the parsed ones;
					// a non-numeric transaction id throws here and reaches the outer catch, which
					// shows the unknown-error dialog.
					mAsyncTask = getClientDataManager().requestConfirmPaymentCoupon(getActivity(), mToken, Integer.parseInt(mTransactionId), new SRequest.AsyncTaskListner() {

						@Override
						public void onStartRequest() {
							mWebView.setVisibility(View.GONE);
							showLoadingView();
						}

						@Override
						public void onCompleteRequest(SRequest.Response response) {
							hideLoadingView();
							mAsyncTask = null;
							if (response != null && response.success) {
								try {
									// A successful response must carry a numeric "couponId"; if it
									// is missing or not a number, the catch shows the response in
									// an alert that finishes the activity.
									Integer couponId = Integer.parseInt(response.result.get("couponId"));

									Bundle b = new Bundle();
									b.putInt("COUPON_ID", couponId);
									MimelorFragmentActivity.fireFragmentIntent(getActivity(), DownloadedCouponFragment.class, b);
								} catch (Exception e) {
									e.printStackTrace();
									Utils.showAlertDialog(getActivity(), response, new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											getActivity().finish();
										}
									});
								}
							}else{
								Utils.showAlertDialog(getActivity(), response, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										getActivity().finish();
									}
								});
							}
						}
					});

				} else 
				{
					cancelTransactionWithToken(url, "Payment Canceled");	
				}
			} catch (Exception e) {
				e.printStackTrace();
				Utils.showAlertDialog(getActivity(), Constants.Defaults.EM_UNKNOWN.getValue(getActivity()), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getActivity().finish();
					}
				});
			}
		}
	}

	@Override
	public void onDestroy() {
		// Only the confirm request is cancelled here; a pending revoke request keeps running.
		if (mAsyncTask != null) {
			mAsyncTask.cancel(true);
			mAsyncTask = null;
		}
		super.onDestroy();
	}

	// Handle selection of the home item: revoke the pending purchase
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Unlike cancelTransactionWithToken, this neither sets mProcessComplete nor shows a
		// dialog, and the item still goes on to the superclass.
		if (item.getItemId() == android.R.id.home) {
			if (revokeTask==null)
			{
				revokeTask = getClientDataManager().requestRevokePurchaseCoupon(getActivity(), mCampaign.getId(), new SRequest.AsyncTaskListner() {
					
					@Override
					public void onStartRequest() {
					}
					
					@Override
					public void onCompleteRequest(SRequest.Response response) {
						revokeTask = null;
						
					}
				});
			}
		}


		return super.onOptionsItemSelected(item);

	}
}
