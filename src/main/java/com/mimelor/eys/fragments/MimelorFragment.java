/*
 * Base for screens that inflate a layout, load their content off the main thread, optionally
 * update it afterwards, and share helpers for loading overlays, the action bar and sharing.
 * onViewCreated hides the root view and starts a chain of AsyncTasks. The chain runs an optional
 * database step, then LoadContentTask, whose success calls loadView, shows the view and may start
 * UpdateContentTask, whose success calls refreshView. Each task clears its own field when it
 * finishes or is cancelled, and onDestroy cancels whichever one is still held. The Facebook
 * UiLifecycleHelper built in onCreateView receives the lifecycle and activity-result calls, so
 * onCreateView must run before those methods. Share helpers start intents or SDK requests and
 * report back through overridable callbacks.
 */
package com.mimelor.eys.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.internal.SessionTracker;
import com.facebook.internal.Utility;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.mimelor.SClientManager;
import com.mimelor.eys.Constants;
import com.mimelor.eys.R;
import com.mimelor.eys.MimelorFragmentActivity;
import com.mimelor.eys.MimelorHomeActivity;
import com.mimelor.eys.MimelorViewFactory;
import com.mimelor.ibeacon.service.SBeaconService;
import com.mimelor.utils.Utils;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;

import java.util.Arrays;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses pass their layout id to the constructor and implement the abstract hooks that the
 * load chain calls in order.
 */
public abstract class MimelorFragment extends SherlockFragment {
	/**
	 * Created on first use by getImageFetcher, one per fragment instance.
	 */
	private com.fedorvlasov.lazylist.ImageLoader mImageFetcher;
	/**
	 * Static, so the first fragment that calls getImageLoaderWithConfig configures the shared
	 * loader and every later fragment reuses it.
	 */
	private static ImageLoader mImageLoader;
	/**
	 * This field and the two below hold the running task or null; each task nulls its own field in
	 * onPostExecute or onCancelled, and onDestroy cancels any that is non-null.
	 */
	private LoadContentTask mLoadContentTask;
	private UpdateContentTask mUpdateContentTask;
	private LoadDbTask mLoadBdTask;
	/**
	 * Zero or less makes onCreateView return the superclass view instead of inflating a layout.
	 */
	private final int mLayoutResourceId;
	/**
	 * Last value given to setTitle; onActivityCreated applies it again.
	 */
	private String mTitle;
	/**
	 * Created in onCreateView; shareByWeChat depends on it being set first.
	 */
	private IWXAPI api;
	/**
	 * Compared with two detail fragment class names so those screens skip the inside loading
	 * overlay.
	 */
	private String mClassName;
	/**
	 * Built in onCreateView; onResume, onPause, onSaveInstanceState, onActivityResult and
	 * onDestroy all forward to it.
	 */
	private UiLifecycleHelper uiHelper;

	/**
	 * Request codes given to startActivityForResult or the Utils share helpers; onActivityResult
	 * matches the email, SMS, Twitter and WhatsApp codes to choose a callback.
	 */
	protected final int EMAIL_REQUEST_CODE = 1000;
	protected final int TWITTER_REQUEST_CODE = 1010;
	protected final int SMS_REQUEST_CODE = 1020;
	protected final int WHATS_APP_REQUEST_CODE = 1030;
	protected final int WECHAT_REQUEST_CODE = 1040;

	/**
	 * getClass() is called on the instance, so the logger carries the runtime subclass name.
	 */
	private Logger LOG = LoggerFactory.getLogger(getClass());

	/**
	 * Overlay over the whole window, added to the decor view by showLoadingView.
	 */
	protected MimelorViewFactory.LoadingView mLoadingView;
	/**
	 * Overlay placed in the activity content frame while the load tasks run.
	 */
	protected MimelorViewFactory.LoadingView mInsideLoadingView;
	/**
	 * Registered in onStart for the LOCATION_CHANGE_RECEIVER action and unregistered in onStop;
	 * each broadcast received reruns updateActionBarBackground.
	 */
	protected BroadcastReceiver mColorChangeBroadcastReceiver;

	// Used for defining a field within a template string
	public static final String FIELD_EXPRESSION = "***fieldname***";

	/**
	 * The receiver is built once here, so onStart and onStop register and unregister the same
	 * instance.
	 */
	public MimelorFragment(int layoutResourceId) {
		super();
		mClassName = this.getClass().getName();
		mColorChangeBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				LOG.info("on receive colorChangeBroadcastReceiver");
				try {
					// An override of updateActionBarBackground that throws is logged here instead
					// of escaping onReceive.
					updateActionBarBackground();
				} catch (Exception e) {
					Utils.printException(e, LOG);
				}
			}
		};

		this.mLayoutResourceId = layoutResourceId;
	}

	/**
	 * Returning true sends onViewCreated straight to content loading; only a subclass that returns
	 * false makes LoadDbTask run first.
	 */
	protected boolean isDatabaseLoaded() {
		return true;
	}

	/**
	 * Delegates to the SClientManager singleton; the fragment keeps none of its state.
	 */
	public SClientManager getClientDataManager() {
		return SClientManager.getInstance();
	}

	/**
	 * Creates the WeChat API and the Facebook helper before returning the view, because later
	 * lifecycle and share methods use both. A positive layout id is inflated with a null parent,
	 * so the root's XML layout parameters are not resolved against the container.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LOG.info("onCreateView");
		api = WXAPIFactory.createWXAPI(getActivity(),
				getString(R.string.wechat_application_id), false);

		// The status callback is empty; login results are handled by the callbacks set on each
		// open request.
		uiHelper = new UiLifecycleHelper(getActivity(),
				new Session.StatusCallback() {

					@Override
					public void call(Session session, SessionState state,
							Exception exception) {

					}
				});
		// Must come after the helper is built and before onResume, which calls uiHelper.onResume.
		uiHelper.onCreate(savedInstanceState);

		return this.mLayoutResourceId <= 0 ? super.onCreateView(inflater,
				container, savedInstanceState) : inflater.inflate(
				mLayoutResourceId, null);
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		LOG.info("onViewCreated");

		try {
			// setTitle(null) also stores null in mTitle. A title that a subclass sets in
			// initializeView, which runs later, is what onActivityCreated reapplies; otherwise
			// null is applied again.
			setTitle(null);
			this.getSherlockActivity().getSupportActionBar().setTitle(null);
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}

		// Lets subclasses add items to the action bar.
		this.setHasOptionsMenu(true);

		// Hide the progress bar
		if (getSherlockActivity() != null)
			this.getSherlockActivity().setProgressBarIndeterminateVisibility(
					false);

		// The subclass builds its components before the root is hidden and loading starts.
		initializeView();

		// Until we can load the page, we hide it for better experience
		setViewVisible(false);

		// Both branches end in loadingDbFinished. When isDatabaseLoaded is true, the database task
		// is skipped even if the subclass asks for the database step.
		if (shouldLoadDatabaseIfRequired()) {
			// Load database first, then load content
			if (this.isDatabaseLoaded())
				this.loadingDbFinished(true);
			else {
				mLoadBdTask = new LoadDbTask();
				mLoadBdTask.execute((Void) null);
			}
		} else
			// Start loading data
			loadingDbFinished(true);

		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Runs after onViewCreated, so it applies whatever mTitle holds by then.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(mTitle);
	}

	public void onResume() {
		LOG.info("onResume");

		// All steps share one catch, so a failure in one skips the rest. For example, when there
		// are no arguments, getArguments() is null and the Bluetooth check is skipped.
		// super.onResume and uiHelper.onResume still run after the catch.
		try {
			updateActionBarBackground();
			onChangeLocation();

			// Verify Bluetooth LE for the first screen. Only done after User
			// has already landed the app (verified from the Splash screen).

			boolean isfirstScreen = getArguments().getBoolean("fromSplashScreen");
			if(isfirstScreen){
				SBeaconService.verifyBluetooth(this.getActivity());
			}

		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
		super.onResume();

		uiHelper.onResume();
	}

	public void onSaveInstanceState(Bundle outState) {
		LOG.info("onSaveInstanceState");
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	public void onPause() {
		LOG.info("onPause");
		super.onPause();
		uiHelper.onPause();

	}

	/**
	 * Routes the title by exact activity class. The two app activities receive it through
	 * setActionBarLogoVisibility with the logo hidden. Any other activity gets it in the custom
	 * title TextView if that view exists, or in the support action bar otherwise. Because the
	 * classes are compared exactly, a subclass of either activity takes the third branch.
	 */
	public void setTitle(String title) {
		LOG.debug("setTitle: " + title);

		mTitle = title;
		// mTitle is already stored, so with no attached activity the title is kept for
		// onActivityCreated and only the exception is logged.
		try {
			Activity activity = getActivity();
			if (activity.getClass() == MimelorHomeActivity.class)
				((MimelorHomeActivity) activity).setActionBarLogoVisibility(
						false, title);
			else if (activity.getClass() == MimelorFragmentActivity.class)
				((MimelorFragmentActivity) activity).setActionBarLogoVisibility(
						false, title);
			else {
				int titleId = R.id.actionBarTitleTextView;

				TextView acTitleTextView = (TextView) getActivity()
						.findViewById(titleId);

				if (acTitleTextView != null)
					acTitleTextView.setText(title);
				else
					this.getSherlockActivity().getSupportActionBar()
							.setTitle(title);

			}
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
	}

	/**
	 * A detached fragment or a layout without the logo view only produces a logged exception.
	 */
	public void setLogo(int drawableId, ImageView.ScaleType scaleType) {
		try {
			ImageView logo = ((ImageView) getActivity().findViewById(
					R.id.actionBarTitleImageView));
			logo.setScaleType(scaleType);
			logo.setImageResource(drawableId);

		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
	}

	/**
	 * Sets the listener on the right-hand action bar text view; a missing view is only logged.
	 */
	public void setRightButtonListener(View.OnClickListener listener) {
		try {
			TextView btnRight = ((TextView) getActivity().findViewById(
					R.id.actionbar_right_menu_tv));
			btnRight.setOnClickListener(listener);
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
	}

	/**
	 * The flag is only logged; content loading starts whether it is true or false.
	 */
	private void loadingDbFinished(boolean success) {
		LOG.debug("loadingDbFinshed is success: " + success);
		mLoadContentTask = new LoadContentTask();
		mLoadContentTask.execute((Void) null);
	}

	/**
	 * refreshView runs only when the background update returned true.
	 */
	private void updatingContentFinished(boolean success) {
		LOG.debug("updatingContentFinished is success: " + success);
		if (success)
			refreshView();
	}

	/**
	 * On failure the view stays invisible, as onViewCreated left it, and no update starts.
	 */
	private void loadContentFinished(boolean success) {
		LOG.debug("loadContentFinished is success: " + success);

		if (success) {
			loadView();
			setViewVisible(true);

			// The update runs in UpdateContentTask, beside other tasks. A successful result calls
			// refreshView, and onDestroy can cancel it.
			if (shouldUpdateContent()) {
				// Now update the content on a background thread
				mUpdateContentTask = new UpdateContentTask();
				// From API 11, plain execute runs tasks one at a time, so the thread pool keeps
				// the update from queuing behind other tasks; below 11, execute already runs tasks
				// in parallel.
				if (android.os.Build.VERSION.SDK_INT >= 11)
					mUpdateContentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
				else
					mUpdateContentTask.execute((Void) null);
			}
		}
	}

	/**
	 * Called from onViewCreated to initialize all components. Override this
	 * method to initialize all components of the view.
	 */
	protected abstract void initializeView();

	/**
	 * Updates the content in the background after the view has been loaded.
	 * 
	 * @return whether updating succeeded
	 */
	protected abstract boolean updateContentInBackground();

	/**
	 * Will be called after updating is finished so you can refresh the view.
	 */
	protected abstract void refreshView();

	/**
	 * Runs on the main thread with the loaded data, just before the view is made visible.
	 */
	protected abstract void loadView();

	/**
	 * Checked after a successful load to decide whether UpdateContentTask starts.
	 */
	protected abstract boolean shouldUpdateContent();

	/**
	 * Checked in onViewCreated; true routes loading through isDatabaseLoaded and possibly
	 * LoadDbTask.
	 */
	protected abstract boolean shouldLoadDatabaseIfRequired();

	/**
	 * Runs on a worker thread inside LoadContentTask; any exception it throws marks the load as
	 * failed.
	 */
	protected abstract void loadContentInBackground();

	/*
	 * Private classes to execute background tasks
	 */

	/**
	 * Asynchronous task that loads the database before the content is loaded.
	 */
	private class LoadDbTask extends AsyncTask<Void, Void, Boolean> {

		private Logger LOG = LoggerFactory.getLogger(getClass());

		@Override
		protected void onPreExecute() {

			LOG.info("onPre with loading");

			// Every fragment except the two detail fragments shows the inside overlay while this
			// task runs.
			if (!mClassName.equals(RewardDetailsFragment.class.getName())
					&& !mClassName.equals(OfferDetailsFragment.class.getName()))
				showInsideLoadingView();

			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... v) {

			LOG.info("doInBackground");
			// No work is done, so the result is always true and the chain moves on to content
			// loading.
			return true;

		}

		@Override
		protected void onPostExecute(final Boolean success) {

			LOG.info("onPostExecute");

			// Cleared first so that onDestroy does not try to cancel a task that has finished.
			mLoadBdTask = null;

			// A cancelled task neither starts content loading nor touches the overlay.
			if (!this.isCancelled()) {
				loadingDbFinished(success);
				hideInsideLoadingView();

				super.onPostExecute(success);
			}

		}

		@Override
		protected void onCancelled() {
			LOG.info("onCancelled");

			// Clearing the field stops onDestroy from cancelling the task a second time.
			mLoadBdTask = null;

			super.onCancelled();
		}
	}

	/**
	 * Asynchronous task that loads the content of the fragment.
	 */
	private class LoadContentTask extends AsyncTask<Void, Void, Boolean> {

		private Logger LOG = LoggerFactory.getLogger(getClass());

		@Override
		protected void onPreExecute() {

			LOG.info("onPreExecute with showLoading");

			if (!mClassName.equals(RewardDetailsFragment.class.getName())
					&& !mClassName.equals(OfferDetailsFragment.class.getName()))
				showInsideLoadingView();

			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... v) {

			LOG.info("doInBackground");
			/*
			 * If necessary, sleep to give activity change some time for
			 * beautiful smooth transition
			 */
			try {
				// SLEEP_TIME in the arguments delays loading on the worker thread. A missing key
				// gives 0 and no sleep; a value of 300 waits 300 ms before
				// loadContentInBackground.
				Integer sleepTime = 0;
				if (getArguments() != null)
					sleepTime = getArguments().getInt("SLEEP_TIME");
				if (sleepTime > 0)
					Thread.sleep(sleepTime);

			} catch (InterruptedException e) {
				// An interrupt, for example from cancel(true) in onDestroy, ends the sleep early,
				// and loading still goes ahead.
				Utils.printException(e, LOG);
			}

			try {
				// An exception from the subclass becomes a false result instead of ending the
				// worker thread.
				loadContentInBackground();
			} catch (Exception e) {
				Utils.printException(e, LOG);
				return false;

			}

			return true;

		}

		@Override
		protected void onPostExecute(final Boolean success) {

			LOG.info("onPostExecute");

			// Cleared before the next step so that onDestroy only ever sees a task that is still
			// running.
			mLoadContentTask = null;

			if (!this.isCancelled()) {

				// loadContentFinished can start UpdateContentTask before the overlay is removed.
				loadContentFinished(success);
				hideInsideLoadingView();

				super.onPostExecute(success);
			}

		}

		@Override
		protected void onCancelled() {
			LOG.info("onCancelled");

			mLoadContentTask = null;

			super.onCancelled();
		}
	}

	/**
	 * Asynchronous task that updates the content of the fragment.
	 */
	private class UpdateContentTask extends AsyncTask<Void, Void, Boolean> {

		private Logger LOG = LoggerFactory.getLogger(getClass());

		@Override
		protected void onPreExecute() {
			LOG.info("onPreExecute");
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... v) {

			LOG.info("doInBackground");

			Boolean result;

			try {
				// A false return and an exception both end with no refreshView.
				result = updateContentInBackground();
			} catch (Exception e) {
				Utils.printException(e, LOG);
				result = false;

			}

			return result;

		}

		@Override
		protected void onPostExecute(final Boolean success) {
			LOG.info("onPostExecute");
			mUpdateContentTask = null;

			// A cancelled update never reaches refreshView.
			if (!this.isCancelled()) {
				updatingContentFinished(success);
				super.onPostExecute(success);
			}

		}

		@Override
		protected void onCancelled() {
			LOG.info("onCancelled");
			mUpdateContentTask = null;
			super.onCancelled();
		}
	}

	/**
	 * Replaces any existing overlay with a new one added to the decor view, so it covers the whole
	 * window and not only the fragment.
	 */
	protected void showLoadingView() {

		LOG.info("showLoadingView");

		// First remove existing view
		if (getActivity() != null && getView() != null && mLoadingView != null)
			hideLoadingView();

		// With no activity, no overlay is added.
		if (this.getActivity() != null) {
			// Then add new one
			mLoadingView = new MimelorViewFactory.LoadingView(getActivity());

			ViewGroup decor = (ViewGroup) getActivity().getWindow()
					.getDecorView();

			decor.addView(mLoadingView);
		}
	}

	/**
	 * Used by shareByFacebook when the share dialog is unavailable and no session is open. It
	 * reuses or creates the active session and opens it for reading with email and birthday
	 * permissions. Once the session opens, it shows the feed dialog. If the session is already
	 * open, it runs a me request first and shows the dialog when that request completes.
	 */
	private void requestFacebookSignInForWebDialog(String name, String caption,
			String description, String link, String imageUrl) {
		LOG.debug("signInWithFacebook()");

		// Used only to read the current session; its callback is empty and the final false means
		// it does not start tracking.
		SessionTracker mSessionTracker = new SessionTracker(getActivity()
				.getBaseContext(), new Session.StatusCallback() {

			@Override
			public void call(Session session, SessionState state,
					Exception exception) {

			}
		}, null, false);
		String mApplicationId = Utility
				.getMetadataApplicationId(getActivity().getBaseContext());

		Session mCurrentSession = mSessionTracker.getSession();
		// A missing or closed session is replaced by a new one built with the manifest application
		// id and made active, so publishFeedDialog can find it through getActiveSession.
		if (mCurrentSession == null || mCurrentSession.getState().isClosed()) {
			mSessionTracker.setSession(null);
			Session session = new Session.Builder(getActivity()
					.getBaseContext()).setApplicationId(mApplicationId).build();
			Session.setActiveSession(session);

			mCurrentSession = session;
		}

		if (!mCurrentSession.isOpened()) {

			// Tied to this fragment, so the login result arrives in onActivityResult, which passes
			// it on to uiHelper.
			Session.OpenRequest openRequest = new Session.OpenRequest(this);

			if (openRequest != null) {
				openRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
				openRequest.setPermissions(Arrays.asList("email",
						"user_birthday"));
				openRequest.setCallback(new Session.StatusCallback() {

					@Override
					public void call(Session session,
							SessionState state, Exception exception) {
						// Only an opened session leads to the dialog; an error is logged and other
						// states are ignored.
						if (session.isOpened())
							publishFeedDialog(name, caption, description, link,
									imageUrl);
						else if (exception != null) {
							Utils.printException(
									new Exception(
											"Cannot create new session for Facebook signin"),
									LOG);
						}
					}
				});

				// Tries single sign-on through the installed app first, then falls back to a web
				// login.
				openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);

				mCurrentSession.openForRead(openRequest);
			}
		} else {
			Request me = Request.newMeRequest(mCurrentSession,
					new Request.GraphUserCallback() {
						@Override
						public void onCompleted(GraphUser user, Response response) {
							// Called whether or not the me request succeeded, because neither user
							// nor response is checked.
							publishFeedDialog(name, caption, description, link,
									imageUrl);
						}
					});
			me.executeAsync();
		}
	}

	/**
	 * Builds the feed parameters and shows a web dialog for the active session. Success is
	 * reported only when a post id comes back, so cancelling or an error gives no callback.
	 */
	private void publishFeedDialog(String name, String caption,
			String description, String link, String imageUrl) {
		Bundle params = new Bundle();
		params.putString("name", name);
		params.putString("caption", caption);
		params.putString("description", description);
		params.putString("link", link);
		params.putString("picture", imageUrl);

		WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(getActivity(),
				Session.getActiveSession(), params))
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {

					@Override
					public void onComplete(Bundle values,
							FacebookException error) {
						if (error == null) {
							// When the story is posted, report the success
							final String postId = values.getString("post_id");
							if (postId != null) {
								onFacebookShareCallback(true);

								LOG.debug("fb share success");
							}
						}

					}
				}).build();
		feedDialog.show();
	}

	/**
	 * Removes the window overlay from whatever parent holds it; a second call does nothing because
	 * the field is then null.
	 */
	protected void hideLoadingView() {
		LOG.info("hideLoadingView");
		if (mLoadingView != null) {
			ViewGroup vg = (ViewGroup) mLoadingView.getParent();

			vg.removeView(mLoadingView);
			mLoadingView = null;
		}
	}

	/**
	 * Adds an overlay on top of the activity content views, replacing any earlier one; nothing
	 * happens while the fragment has no view.
	 */
	protected void showInsideLoadingView() {
		LOG.info("showInsideLoadingView");

		// Only show loading view once there is already a view
		if (getView() != null) {
			// First remove existing view
			if (mInsideLoadingView != null)
				hideInsideLoadingView();

			if (this.getActivity() != null) {
				// Then add new one
				mInsideLoadingView = new MimelorViewFactory.LoadingView(getActivity());

				FrameLayout decor = (FrameLayout) getActivity().findViewById(
						android.R.id.content);
				decor.addView(mInsideLoadingView);
			}
		}
	}

	protected void hideInsideLoadingView() {
		LOG.info("hideIndsideLoadingView");
		if (mInsideLoadingView != null) {
			FrameLayout vg = (FrameLayout) mInsideLoadingView.getParent();

			vg.removeView(mInsideLoadingView);
			mInsideLoadingView = null;
		}
	}

	/**
	 * Hides the soft keyboard only when an activity, the input service, a focused view and its
	 * window token all exist; otherwise it does nothing.
	 */
	protected void hideKeyboard() {
		LOG.info("hideKeyboard");
		if (this.getActivity() != null) {

			InputMethodManager inputManager = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);

			if (inputManager != null
					&& getActivity().getCurrentFocus() != null
					&& getActivity().getCurrentFocus().getWindowToken() != null)
				inputManager.hideSoftInputFromWindow(getActivity()
						.getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Returns true when every element of subset is found with contains in superset. For example,
	 * a, b in a, b, c gives true, while a, d stops at d and gives false. An empty subset gives
	 * true.
	 */
	protected boolean isSubsetOf(Collection<String> subset,
			Collection<String> superset) {
		LOG.info("isSubsetOf");
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * This and the next four no-argument hooks are chosen from showShareOptions and only log;
	 * subclasses override them to call the overloads below with their own content.
	 */
	protected void shareByEmail() {
		LOG.info("sharByEmail");
	}

	protected void shareBySMS() {
		LOG.info("shareBySMS");
	}

	protected void shareByTwitter() {
		LOG.info("shareByTwitter");

	}

	protected void shareByWhatsApp() {
		LOG.info("shareByWhatsApp");
	}

	protected void shareByWeChat() {
		LOG.info("shareByWeChat");
	}

	/**
	 * Positions map to handlers in order: 0 email, 1 SMS, 2 Twitter, 3 WhatsApp, 4 WeChat. Any
	 * further entries in SHARING_OPTIONS do nothing when tapped, and reordering that array changes
	 * which handler runs.
	 */
	protected void showShareOptions() {
		LOG.info("showShareOptions");
		final String[] items = Constants.SHARING_OPTIONS;

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.share_by_title));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0)
					shareByEmail();
				else if (item == 1)
					shareBySMS();
				else if (item == 2)
					shareByTwitter();
				else if (item == 3)
					shareByWhatsApp();
				else if (item == 4)
					shareByWeChat();
			}
		});
		AlertDialog alert = builder.create();

		alert.show();
	}

	/**
	 * INVISIBLE rather than GONE keeps the layout space while hidden; nothing happens before the
	 * fragment has a view.
	 */
	protected void setViewVisible(boolean visible) {
		LOG.info("setViewVisible: " + visible);
		if (getView() != null) {
			if (visible)
				getView().setVisibility(View.VISIBLE);
			else
				getView().setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Created on first call with the application context, so the fetcher does not hold the
	 * activity.
	 */
	public com.fedorvlasov.lazylist.ImageLoader getImageFetcher() {
		if (mImageFetcher == null)
			mImageFetcher = new com.fedorvlasov.lazylist.ImageLoader(
					getActivity().getApplicationContext());

		return mImageFetcher;
	}

	/**
	 * Configures the library singleton once per process, through the static field, with a
	 * 10-thread pool and the cache sizes below; later calls return it unchanged.
	 */
	public ImageLoader getImageLoaderWithConfig() {
		LOG.debug("u image loader: " + mImageLoader + ", defauft instance: "
				+ ImageLoader.getInstance());

		if (mImageLoader == null) {

			ImageLoaderConfiguration mImageLoaderConfig = new ImageLoaderConfiguration.Builder(
					getActivity())
					.memoryCacheSize(41943040) // 40
												// MiB
					.discCacheSize(104857600) // 100 MiB
					.threadPoolSize(10).build();

			ImageLoader.getInstance().init(mImageLoaderConfig);

			mImageLoader = ImageLoader.getInstance();

		}
		return mImageLoader;
	}

	/**
	 * Always reports the key as handled. Fragment has no such callback, so this only takes effect
	 * where an activity calls it.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return true;
	}

	/**
	 * Removes both overlays, then cancels each running task with interruption. A cancelled task
	 * gets onCancelled instead of onPostExecute, so no later step of the load chain runs after the
	 * fragment is gone.
	 */
	public void onDestroy() {
		LOG.info("onDestroy");
		this.hideInsideLoadingView();
		this.hideLoadingView();

		LOG.debug("onDestroy MimelorFragment");

		if (mLoadBdTask != null) {
			mLoadBdTask.cancel(true);
			mLoadBdTask = null;
		}

		if (mUpdateContentTask != null) {
			mUpdateContentTask.cancel(true);
			mUpdateContentTask = null;

		}

		if (mLoadContentTask != null) {
			mLoadContentTask.cancel(true);
			mLoadContentTask = null;
		}

		super.onDestroy();

		uiHelper.onDestroy();
	}

	/*
	 * These methods are for sharing items via other apps
	 */

	protected void shareByEmail(String[] toEmails, String subject, String text) {
		// Null text sends nothing. A null subject becomes empty, and null recipients become one
		// empty address. The text is parsed as HTML, so tags such as bold become styled text.
		if (text != null) {

			if (subject == null)
				subject = "";
			if (toEmails == null)
				toEmails = new String[] { "" };

			try {
				Intent emailIntent = new Intent(Intent.ACTION_SEND);

				emailIntent.setType("text/html");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, toEmails);
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));

				// With no app to handle the intent, the exception is logged and nothing opens.
				this.startActivityForResult(emailIntent, EMAIL_REQUEST_CODE);
			} catch (Exception e) {
				Utils.printException(e, LOG);
			}
		}
	}

	protected void shareBySMS(String text) {
		LOG.debug("shareBySMS call - text: " + text);

		if (text != null) {
			try {
				Intent smsIntent = new Intent(Intent.ACTION_VIEW);
				// The sms scheme with no number opens messaging with the body filled in and no
				// recipient.
				smsIntent.setData(Uri.parse("sms:"));
				smsIntent.putExtra("sms_body", text);

				this.startActivityForResult(smsIntent, SMS_REQUEST_CODE);
			} catch (Exception e) {
				Utils.printException(e, LOG);
			}
		}
	}

	protected void shareByTwitter(String text) {
		LOG.debug("shareByTwitter with text: " + text);
		if (text != null) {
			try {
				// Passing this fragment brings the result back to onActivityResult under
				// TWITTER_REQUEST_CODE.
				Utils.shareViewTwitter(getActivity(), this, text,
						TWITTER_REQUEST_CODE);
			} catch (Exception e) {
				Utils.printException(e, LOG);
			}
		}
	}

	protected void shareByWeChat(String text) {
		LOG.debug("shareByWeChat with text: " + text);

		// If the app is not installed, a plain dialog is shown instead; if it is installed, null
		// or empty text sends nothing.
		if (api.isWXAppInstalled())

		{
			if (text == null || text.length() == 0)
				return;

			try {

				WXTextObject textObj = new WXTextObject();
				textObj.text = text;
				WXMediaMessage msg = new WXMediaMessage();
				msg.mediaObject = textObj;
				msg.description = text;

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				// The id is text followed by the current milliseconds.
				req.transaction = buildTransaction("text");
				req.message = msg;
				// The session scene sends to a chat rather than to the timeline.
				req.scene = SendMessageToWX.Req.WXSceneSession;
				api.sendReq(req);

			} catch (Exception e) {
				Utils.printException(e, LOG);
			}

		} else

		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Share with");
			builder.setMessage("No apps can perform this action.");
			builder.setCancelable(true);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Appends the current milliseconds to the type, or returns the milliseconds alone for null;
	 * two calls with the same type in the same millisecond give the same value.
	 */
	private String buildTransaction(final String type) {
		String string = (type == null) ? String.valueOf(System
				.currentTimeMillis()) : type + System.currentTimeMillis();

		LOG.debug("buildTransaction with type: " + type + ", then result: "
				+ string);
		return string;

	}

	protected void shareByWhatsApp(String text) {
		LOG.debug("shareByWhatsApp with text: " + text);

		// Null text sends nothing; otherwise Utils starts the share for a result under
		// WHATS_APP_REQUEST_CODE.
		if (text != null)
			try {
				Utils.shareViaWhatsApp(getActivity(), this, text,
						WHATS_APP_REQUEST_CODE);
			} catch (Exception e) {
				Utils.printException(e, LOG);
			}

	}

	/**
	 * Reuses or creates the active session in the same way as requestFacebookSignInForWebDialog,
	 * but requests no extra permissions. onFacebookConnectCallback(true) runs at once for an open
	 * session, or from the open callback once the session opens; it is never called with false.
	 */
	protected void connectFacebook() {
		LOG.debug("signInWithFacebook()");

		SessionTracker mSessionTracker = new SessionTracker(getActivity()
				.getBaseContext(), new Session.StatusCallback() {

			@Override
			public void call(Session session, SessionState state,
					Exception exception) {

			}
		}, null, false);
		String mApplicationId = Utility
				.getMetadataApplicationId(getActivity().getBaseContext());

		Session mCurrentSession = mSessionTracker.getSession();
		if (mCurrentSession == null || mCurrentSession.getState().isClosed()) {
			mSessionTracker.setSession(null);
			Session session = new Session.Builder(getActivity()
					.getBaseContext()).setApplicationId(mApplicationId).build();
			Session.setActiveSession(session);

			mCurrentSession = session;
		}

		if (!mCurrentSession.isOpened()) {

			Session.OpenRequest openRequest = new Session.OpenRequest(this);

			if (openRequest != null) {
				openRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
				openRequest.setCallback(new Session.StatusCallback() {

					@Override
					public void call(Session session,
							SessionState state, Exception exception) {
						if (session.isOpened())
							onFacebookConnectCallback(true);

					}
				});

				openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);

				mCurrentSession.openForRead(openRequest);
			}
		} else {
			onFacebookConnectCallback(true);
		}

	}

	/**
	 * Prefers the native share dialog when the installed app supports it, and uiHelper tracks that
	 * dialog so its result comes back through onActivityResult. Otherwise it shows the web feed
	 * dialog, signing in first when there is no open active session.
	 */
	protected void shareByFacebook(String name, String caption,
			String description, String link, String imageUrl) {
		LOG.debug("shareByFaceBook with name: " + name + ", caption: "
				+ caption + ", description: " + description + ", link: " + link
				+ ", imageUrl: " + imageUrl);

		try {
			if (FacebookDialog.canPresentShareDialog(getActivity(),
					FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
				// Publish the post using the Share Dialog
				FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(
						getActivity()).setFragment(this).setLink(link)
						.setApplicationName(Constants.Defaults.APP_NAME.getValue(getActivity()))
						.setName(name).setCaption(caption)
						.setDescription(description).setPicture(imageUrl)
						.build();
				uiHelper.trackPendingDialogCall(shareDialog.present());
			} else { // Fallback. For example, publish the post using the
						// Feed Dialog

				if (Session.getActiveSession() != null
						&& Session.getActiveSession().isOpened()) {
					publishFeedDialog(name, caption, description, link, imageUrl);
				} else {
					requestFacebookSignInForWebDialog(name, caption,
							description, link, imageUrl);
				}
			}
		} catch (Exception e) {
			Utils.printException(e, LOG);
		}
	}

	/*
	 * Callback for other share screens
	 */

	protected void onEmailShareCallback(boolean success) {
		// Default share callbacks only log; subclasses override the ones they need.
		LOG.info("OnEmailShareCallback is success");
	}

	protected void onSMSShareCallback(boolean success) {
		LOG.info("onSMSShareCallback is success");
	}

	protected void onTwitterShareCallback(boolean success) {
		LOG.info("onTwitterShareCallback is success");
	}

	protected void onWhatsAppShareCallback(boolean success) {
		LOG.info("onWhatsAppShareCallback is success");
	}

	protected void onFacebookConnectCallback(boolean success) {
		LOG.info("onFacebookConnectCallback is success");
	}

	protected void onFacebookShareCallback(boolean success) {
		LOG.info("onFacebookShareCallback is success");
	}

	
	
	  /**
	   * Email, SMS and WhatsApp results always report true whatever resultCode is, while Twitter
	   * reports true only for RESULT_OK. Every result is then passed to uiHelper for login and
	   * share dialog handling.
	   */
	  @Override
	  public void onActivityResult(int requestCode, int resultCode, Intent data) {

		  LOG.debug("onActivityResult requestCode: "+requestCode+", resultCode: "+resultCode+", intent: "+data);
		  
		  if(requestCode == this.EMAIL_REQUEST_CODE)
			  onEmailShareCallback(true);
		  else if(requestCode == this.SMS_REQUEST_CODE)
			  onSMSShareCallback(true);
		  else if(requestCode == this.TWITTER_REQUEST_CODE){
			  if (resultCode == Activity.RESULT_OK) {
				  LOG.debug("call twitter call back true");
				  onTwitterShareCallback(true);
			  }
			  else{
				  LOG.debug("call twitter call back false");
				  onTwitterShareCallback(false);
			  }
		  }
			
		  else if(requestCode == this.WHATS_APP_REQUEST_CODE){
			  LOG.debug("call whatsapp call back true");
			  onWhatsAppShareCallback(true);
		  }
		  
	     
	        super.onActivityResult(requestCode, resultCode, data);
	        
	        uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
	            @Override
	            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
	                LOG.debug(String.format("Error: %s", error.toString()));
	            }

	            @Override
	            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
	            	LOG.info("Success!");
	            
	            	final boolean didComplete = FacebookDialog.getNativeDialogDidComplete(data);
	            	if (didComplete) {
	            	    final String completionGesture = FacebookDialog.getNativeDialogCompletionGesture(data);
	            	    
	            	    // A share counts only when the dialog completed and the gesture is present
	            	    // and not cancel.
	            	    if (completionGesture != null && !"cancel".equals(completionGesture)) {
	                        	onFacebookShareCallback(true);
	                        	
	                        	LOG.debug("fb share success");
	                        	
	            	    } 
	            	}
	             
	            }

	       
	        });
	    }
	  
	  /**
	   * Hook called from onResume; here it only logs.
	   */
	  protected void onChangeLocation(){
		  LOG.info("onChangeLocation");
	  }
	  
	  /**
	   * Called on each resume and on each broadcast received between onStart and onStop.
	   */
	  protected void updateActionBarBackground(){
		  LOG.info("updateActionBackground");
		  try {
				Utils.updateActionBarBackground(this.getActivity(), this
						.getSherlockActivity().getSupportActionBar());
			} catch (Exception e) {
				Utils.printException(e, LOG);
			}
	  }
	  
	  public void onStop(){
		  LOG.info("onStop");
		  // Unregistering here matches the registration in onStart, so broadcasts arrive only
		  // while the fragment is started.
		  super.onStop();
		  
		  LocalBroadcastManager
			.getInstance(this.getActivity())
			.unregisterReceiver(mColorChangeBroadcastReceiver);

	
	  }

	  @Override
		public void onAttach(Activity activity) {
			LOG.info("onAttach");
			super.onAttach(activity);
		}
	  
		public void onStart() {
			LOG.info("onStart");
			super.onStart();
			
			// Registered on every start and removed on every stop, so the receiver is registered
			// at most once at a time.
			LocalBroadcastManager
					.getInstance(this.getActivity())
					.registerReceiver(
							mColorChangeBroadcastReceiver,
							new IntentFilter("LOCATION_CHANGE_RECEIVER"));

		}
}
