/*
 * Start-up screen that prepares the app, loads content and then forwards to the home activity.
 * onCreate configures the window, resets the current location and registers with the messaging
 * SDK, then starts a background download task and the beacon service. While a preference key for
 * the current SDK version and build is missing, the task refreshes all server data synchronously,
 * and it then sets up push registration and monitoring. On later launches it starts a separate
 * thread to refresh data instead. loadingFinished builds the home intent from either a deep-link
 * URI or push notification extras.
 */
package com.mimelor.eys;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.android.gcm.GCMRegistrar;
import com.mimelor.SClientManager;
import com.mimelor.eys.fragments.LocationSelectFragment;
import com.mimelor.ibeacon.service.SBeaconService;
import com.mimelor.model.SLocation;
import com.mimelor.utils.Utils;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows while content loads, then opens MimelorHomeActivity and finishes. Both media player
 * callbacks also go straight on to the home screen.
 */
public class SplashScreenActivity extends SherlockActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private Logger LOG = LoggerFactory.getLogger(getClass());
	private IWXAPI mWeChatAPI;

	private void initializeSplashScreen() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On Honeycomb and later the action bar is requested and then hidden; older versions drop
		// the title bar instead. Both happen before setContentView.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
			requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
			getSupportActionBar().hide();
		} else {
			requestWindowFeature((long) Window.FEATURE_NO_TITLE);
		}
		setContentView(R.layout.activity_splash_screen);
		
		SClientManager.getInstance().isSignedIn(this);
		initializeSplashScreen();
		LocationSelectFragment.setCurrentLocation(this, null);
		registerToWeChat();
		loadContents();
		SBeaconService.startService(this);
		
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		loadingFinished(true);
	}

	/**
	 * A playback error is treated like completion so the user still reaches home; returning false
	 * tells the player the error was not handled.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		loadingFinished(true);
		return false;
	}

	protected void loadContents() {
		ArrayList<SLocation> locs = SClientManager.getInstance().getAllLocations(this);
		// Loading goes ahead if locations are already cached or the network is up. Only with
		// neither does it show an alert, and its button closes the splash.
		if ((locs != null && locs.size() != 0) || Utils.isNetworkAvailable(this)) {
			DownloadNonContextBusinessDataTask downloadContextBusinessDataTask = new DownloadNonContextBusinessDataTask(this);
			downloadContextBusinessDataTask.execute("SIS");
		} else {
			Utils.showAlertDialog(this, getResources().getString(R.string.no_internet_connectivity_msg),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
		}
	}

	private void registerToWeChat() {
		// 通过WXAPIFactory工厂，获取IWXAPI的实例
		mWeChatAPI = WXAPIFactory.createWXAPI(this, getString(R.string.wechat_application_id), true);

		// 将该app注册到微信
		mWeChatAPI.registerApp(getString(R.string.wechat_application_id));
	}

	private class DownloadNonContextBusinessDataTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Set only when the first-run key is missing; onPostExecute reads it on the UI thread
		 * after doInBackground has finished.
		 */
		private boolean isFirstTime = false;

		
		private Activity activity;
		
		public DownloadNonContextBusinessDataTask(Activity activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {			
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... urls) {
			try {

				SClientManager.getInstance().verifyDomains();

				String version = SClientManager.getInstance().getMimelorClientSDKVerion();
				String build = SClientManager.getInstance().getMimelorClientSDKBuildNo();

				// The key joins SDK version and build, so each new version/build pair reruns the
				// full synchronous refresh.
				SharedPreferences settings = getSharedPreferences("defaultpref", 0);
				if (!settings.contains("isFirsttime" + version + build)) {
					isFirstTime = true;
					SharedPreferences.Editor editor = settings.edit();
					// The non-short-circuit &= makes every update run even after an earlier one
					// fails. For example, if categories fail, the rest still run, but the key
					// stays unset and the next launch retries.
					boolean isUpdated = true;
					isUpdated &= SClientManager.getInstance().updateCampaignsSynchronusly(SplashScreenActivity.this);
					isUpdated &= SClientManager.getInstance().updateCategoriesSynchronusly(SplashScreenActivity.this);
					isUpdated &= SClientManager.getInstance().updateFeaturedCampaignsSynchronusly(SplashScreenActivity.this);
					isUpdated &= SClientManager.getInstance().updateEventCampaignsSynchronusly(SplashScreenActivity.this);
					isUpdated &= SClientManager.getInstance().updateMerchantsSynchronusly(SplashScreenActivity.this);
					isUpdated &= SClientManager.getInstance().updateLocationsSynchronusly(SplashScreenActivity.this);
					isUpdated &= SClientManager.getInstance().updateAddressMatadaSynchronusly(SplashScreenActivity.this);
					// A single & makes updateServerConfigrations run even after a failure; the key
					// is committed only when all eight calls returned true.
					if (isUpdated & SClientManager.getInstance().updateServerConfigrations(SplashScreenActivity.this)) {
						editor.putBoolean("isFirsttime" + version + build, true);
						editor.commit();
					}
				}

				initializeGCMServices();
				SClientManager.getInstance().startMonitoring(SplashScreenActivity.this);

			} catch (Exception e) {
				Utils.printException(e, LOG);
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {		
			// The categories/locations update is broadcast first, whether or not the download
			// succeeded.
			LeftMenuView.BroadcastActiveCategoriesOrLocationsUpdated(SplashScreenActivity.this);
			// When the first-run key already existed, the refresh runs on its own thread instead
			// of delaying the splash.
			if (!isFirstTime)
				updateContentInBackgroundThread();
			// When the update popup will be shown, navigation to home is not started here.
			if (!Utils.willShowUpdatePopup(activity)) {
				loadingFinished(result);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 
	 * @param status
	 *            : True: If all the contents loaded successfully
	 */
	public void loadingFinished(boolean status) {
		
			Intent intent = new Intent(SplashScreenActivity.this, MimelorHomeActivity.class);
			Uri uri = getIntent().getData();
			boolean requestedPamarsFound = false;
			// A deep-link URI whose last segment splits on "=" into exactly two parts wins over
			// push extras. For example, "offer=42" gives type "offer" and id "42", while "a=b=c"
			// gives three parts and is ignored.
			if (uri != null) {
				try {
					String lastPathSegment = uri.getLastPathSegment();
					String[] scheemParams = lastPathSegment.split("=");

					if (scheemParams != null && scheemParams.length == 2 && scheemParams[0] != null && scheemParams[1] != null) {
						requestedPamarsFound = true;
						intent.putExtra("INTENT_PARAM_URL_SCHEEM_TYPE", scheemParams[0]);
						intent.putExtra("INTENT_PARAM_URL_SCHEEM_ID", scheemParams[1]);
					}
				} catch (Exception e) {
					Utils.printException(e, LOG);
				}
			}

			// Push extras are read only if no deep-link pair was found. Types "ec", "c" and
			// "coupon" map to home-screen notification types, and any other type adds nothing.
			if (!requestedPamarsFound && getIntent() != null && getIntent().getExtras() != null) {
				String notiType = getIntent().getExtras().getString("type");
				String notiId = getIntent().getExtras().getString("id");
				if (notiType != null && notiId != null) {
					if (notiType.equals("ec")) {
						intent.putExtra("PUSH_NOTIFICATION_TYPE", "PUSH_NOTIFICATION_TYPE_EC");
						intent.putExtra("PUSH_NOTIFICATION_ID", notiId);
					} else if (notiType.equals("c")) {
						intent.putExtra("PUSH_NOTIFICATION_TYPE", "PUSH_NOTIFICATION_TYPE_C");
						intent.putExtra("PUSH_NOTIFICATION_ID", notiId);
					} else if (notiType.equals("coupon")) {
						intent.putExtra("PUSH_NOTIFICATION_TYPE", "INTENT_PARAM_PUSH_NOTIFICATION_TYPE_COUPON");
						intent.putExtra("PUSH_NOTIFICATION_ID", notiId);
					}
				}
			}
			// Marks the launch origin for the home activity; finishing the splash keeps Back from
			// returning to it.
			intent.putExtra("fromSplashScreen", true);
			startActivity(intent);
			finish();
	}

	/**
	 * Setup Push Notification services
	 */
	private void initializeGCMServices() {
		// GCM registration
		if (SClientManager.getInstance().isDebuggingMode(this)) {
			// The device and manifest checks run only in debugging mode.
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
		}

		// A null or empty id means not yet registered. Registration is requested only when a
		// sender id is available, and its result arrives asynchronously.
		final String regId = GCMRegistrar.getRegistrationId(this);
		if (regId == null || regId.equals("")) {
			String projectId = SClientManager.getInstance().getGCMSenderId(this);
			if (projectId != null) {
				GCMRegistrar.register(this, projectId);
			}
		} else {
			LOG.debug("GCM Already registered");
			LOG.debug("gcmid = " + regId);
		}
	}

	private void updateContentInBackgroundThread() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// These cached lists are read before the refresh starts, and their return values
				// are discarded.
				SClientManager.getInstance().getAllLocations(SplashScreenActivity.this);
				SClientManager.getInstance().getAllOutlets(SplashScreenActivity.this);
				SClientManager.getInstance().getAllMerchants(SplashScreenActivity.this);
				LOG.debug("updateContentInBackgroundThread: started");
				boolean isUpdated = true;
				isUpdated &= SClientManager.getInstance().updateCampaignsSynchronusly(SplashScreenActivity.this);
				isUpdated &= SClientManager.getInstance().updateCategoriesSynchronusly(SplashScreenActivity.this);
				isUpdated &= SClientManager.getInstance().updateFeaturedCampaignsSynchronusly(SplashScreenActivity.this);
				isUpdated &= SClientManager.getInstance().updateEventCampaignsSynchronusly(SplashScreenActivity.this);
				isUpdated &= SClientManager.getInstance().updateMerchantsSynchronusly(SplashScreenActivity.this);
				isUpdated &= SClientManager.getInstance().updateLocationsSynchronusly(SplashScreenActivity.this);
				isUpdated &= SClientManager.getInstance().updateAddressMatadaSynchronusly(SplashScreenActivity.this);
				SClientManager.getInstance().updateServerConfigrations(SplashScreenActivity.this);

				/*
				 * Fetch persistant data getUserFollow, getCoupons if user
				 * logged in.
				 */
				if (SClientManager.getInstance().isSignedIn(SplashScreenActivity.this)) {
					// Follow data and coupons are refreshed only for a signed-in user, after the
					// shared data.
					SClientManager.getInstance().updateUserFollow(SplashScreenActivity.this);
					SClientManager.getInstance().updateCouponsSynchronusly(SplashScreenActivity.this);
				}

				LOG.debug("updateContentInBackgroundThread: ended");
			}
		}).start();
	}

}
