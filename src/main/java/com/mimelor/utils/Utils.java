/*
 * Static helpers used across the app's screens: connectivity checks and their alerts, unit
 * conversions, share and call intents, turning SRequest responses into user-facing text, address
 * and share-message formatting, distance lookups and a launch-time update popup. Error display
 * flows from showAlertDialog(response) or makeToast through getErrorMsg, then into the plain
 * dialog helpers. Two pieces of static state are shared: the single loading overlay used by
 * addLoadingView and removeLoadingView, and the per-location distance cache read by
 * getDistanceFromCurrentLocation. The first-launch flag and the in-app message delay timestamp
 * both live in the "Home_MyPrefsFile" preferences. willShowUpdatePopup hands control to
 * checkAndShowInAppMessage, which ends by showing a dialog or by calling
 * SplashScreenActivity.loadingFinished.
 */
package com.mimelor.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.mimelor.SClientManager;
import com.mimelor.SRequest;
import com.mimelor.eys.Constants;
import com.mimelor.eys.R;
import com.mimelor.eys.SplashScreenActivity;
import com.mimelor.eys.MimelorFragmentActivity;
import com.mimelor.eys.fragments.SigninFragment;
import com.mimelor.eys.fragments.MimelorFragment;
import com.mimelor.model.SAddress;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCountry;
import com.mimelor.model.SEvent;
import com.mimelor.model.SLocation;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SObject;
import com.mimelor.model.SOutlet;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {

    /**
     * Requires a non-null context. Counts only a network that is fully connected; isOnline below
     * also accepts a network that is still connecting.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network means the device has no default network at all, so it is reported
        // as unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Dividing by scaledDensity includes the user's font-size setting, so the same pixel count
     * gives a smaller sp value when the system font is enlarged. A null px throws when it is
     * unboxed.
     */
    public static float convertPixelsToSp(Context context, Float px) {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return px / scaledDensity;
    }

    public static int convertSpToPixels(Context context, Float sp) {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        // The cast truncates toward zero, so 10.9 pixels becomes 10.
        return (int) (sp * scaledDensity);
    }

    public static int convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi / 160 is the dp-to-pixel factor, with 160 dpi as the baseline. At 320 dpi the
        // factor is 2, so 10 dp gives 20 px. The int cast truncates any fraction.
        float px = dp * (metrics.densityDpi / 160f);
        return (int) px;
    }

    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Inverse of convertDpToPixel with no truncation. At 480 dpi (factor 3), 45 px gives 15.0
        // dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    /**
     * Returns true when the caller may go on with a network request. Otherwise the user has
     * already seen the no-internet alert.
     */
    public static boolean showInternetConnectionErrorIfnoInternet(Activity activity) {
        if (isNetworkAvailable(activity)) {
            return true;
        } else {
            showNoInternetAlert(activity);
            return false;
        }
    }

    /**
     * A null context does nothing. The title and text come from Constants.Defaults for this
     * context, and the "Ok" button has no listener, so it only closes the dialog.
     */
    public static void showNoInternetAlert(Context ctx) {
        if (ctx != null) {
            Logger LOG = LoggerFactory.getLogger(ctx.getClass());
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(Constants.Defaults.APP_NAME.getValue(ctx));
            builder.setMessage(Constants.Defaults.NO_INTERNET_MSG.getValue(ctx));
            LOG.debug("Msg no internet: " + Constants.Defaults.NO_INTERNET_MSG.getValue(ctx));
            builder.setCancelable(true);

            builder.setNegativeButton("Ok", null);
            AlertDialog dialog = builder.create();

            dialog.show();
        }
    }

    /**
     * ACTION_CALL dials the number at once instead of opening the dialer, which Android allows
     * only when the app holds the CALL_PHONE permission. Only ActivityNotFoundException is caught
     * here, so any other failure reaches the caller.
     */
    public static void fireCallIntent(Activity activity, String phoneNo) {
        if (activity != null) {
            Logger LOG = LoggerFactory.getLogger(activity.getClass());
            try {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + phoneNo));
                activity.startActivity(callIntent);
            } catch (ActivityNotFoundException activityException) {
                LOG.error("Calling a Phone Number Call failed " + activityException);
                printException(activityException, LOG);
            }
        }
    }

    /**
     * NewApi is suppressed because Display.getSize is only reached behind the SDK_INT check below.
     */
    @SuppressLint("NewApi")
    public static Point getScreenSize(Activity activity) {
        // A null activity yields a 0x0 size rather than an exception, so callers must allow for
        // zero dimensions.
        if (activity == null) {
            return new Point(0, 0);
        }

        // From API 13, getSize fills a Point. Older devices fall back to the width and height
        // getters of the default display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;
            return new Point(width, height);
        } else {
            Display display = (((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
            int width = display.getWidth();
            int height = display.getHeight();
            return new Point(width, height);
        }
    }

    /**
     * Passing -1 as the request code selects the plain startActivity path in the overload below.
     */
    public static void shareViewTwitter(Activity context, MimelorFragment mimelorFragmet, String msg) {
        shareViewTwitter(context, mimelorFragmet, msg, -1);
    }

    /**
     * Finds an installed ACTION_SEND text handler whose activity class name contains "com.twitter"
     * and launches it directly with msg. Only the first match is used. If none matches, the store
     * page is opened instead. A requestCode of -1 means no result is expected; any other value
     * starts the activity through the fragment for a result.
     */
    public static void shareViewTwitter(Activity context, MimelorFragment mimelorFragmet, String msg, int requestCode) {
        boolean found = false;
        try {
            // This intent only serves the package query. Its text extra is never what gets shared;
            // msg goes into intent1 further down.
            Intent share = new Intent(Intent.ACTION_SEND);
            share.putExtra(android.content.Intent.EXTRA_TEXT, "It's a Tweet!#MyApp");
            share.setType("text/plain");
            List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(share, 0);
            if (!resInfo.isEmpty()) {
                for (int j = 0, len = resInfo.size(); j < len; j++) {
                    ResolveInfo app = resInfo.get(j);

                    if (app.activityInfo.name.contains("com.twitter")) {
                        ActivityInfo activity = app.activityInfo;
                        ComponentName x = new ComponentName(activity.applicationInfo.packageName, activity.name);
                        Intent intent1 = new Intent(Intent.ACTION_SEND);
                        intent1.addCategory(Intent.CATEGORY_LAUNCHER);
                        // These flags clear the target task and reset it if needed, so the share
                        // screen opens fresh rather than on top of earlier state in that app.
                        intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        intent1.setComponent(x);
                        intent1.putExtra(Intent.EXTRA_TEXT, msg);
                        if (requestCode == -1) {
                            mimelorFragmet.startActivity(intent1);
                        } else {
                            mimelorFragmet.startActivityForResult(intent1, requestCode);
                        }
                        found = true;
                        break;
                    }
                }
            }
        } catch (ActivityNotFoundException ignored) {
        }
        // Falls back to the store listing. The market: URI needs a store app, and if none can
        // handle it, the same listing opens as a web URL. A failure of that second intent is not
        // caught.
        if (!found) {
            String appName = "com.twitter.android";
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
            } catch (ActivityNotFoundException anfe) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appName)));
            }
        }
    }

    /**
     * A null text does nothing. With the package set, resolveActivity is non-null only when that
     * app can take the share; otherwise the user gets the MSG_WHATSAPP_NOT_INSTALLED alert. A
     * requestCode of -1 means startActivity; any other value means startActivityForResult.
     * Exceptions are printed and swallowed.
     */
    public static void shareViaWhatsApp(Activity activity, MimelorFragment mimelorFragment, String text, int requestCode) {
        if (text != null) {
            try {
                Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
                whatsappIntent.setType("text/plain");
                whatsappIntent.setPackage("com.whatsapp");
                if (whatsappIntent.resolveActivity(activity.getPackageManager()) != null) {
                    whatsappIntent.putExtra(Intent.EXTRA_TEXT, text);
                    if (requestCode == -1) {
                        mimelorFragment.startActivity(Intent.createChooser(whatsappIntent, "Share with"));
                    } else {
                        mimelorFragment.startActivityForResult(Intent.createChooser(whatsappIntent, "Share with"), requestCode);
                    }
                } else {
                    showAlertDialog(activity, Constants.Defaults.MSG_WHATSAPP_NOT_INSTALLED.getValue(activity), null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The one overlay currently attached to a window, or null. Being static, it is shared by every
     * activity, so only one loading view can exist at a time.
     */
    static RelativeLayout s_loadingView = null;

    /**
     * Any earlier overlay is removed first, so repeated calls never stack. The inflated layout is
     * added to the window's decor view, which puts it above the activity's content.
     */
    public static void addLoadingView(Activity activity) {
        if (activity == null) {
            return;
        }
        if (s_loadingView != null) {
            removeLoadingView();
        }

        LayoutInflater li = LayoutInflater.from(activity);
        s_loadingView = (RelativeLayout) li.inflate(R.layout.loadingview, null);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(s_loadingView);
    }

    public static void removeLoadingView() {
        // Detaches the overlay from whatever parent it was added to and clears the static
        // reference, so a later addLoadingView starts fresh. Calling this with no overlay is a
        // no-op.
        if (s_loadingView != null) {
            ((ViewGroup) s_loadingView.getParent()).removeView(s_loadingView);
            s_loadingView = null;
        }
    }

    public static void broadcastLoginStateChanged(Activity activity) {
        if (activity != null) {
            // Receivers must register for this exact action string with LocalBroadcastManager. The
            // broadcast stays inside the app's process and carries no extras.
            Intent intent = new Intent("LOG_IN_OUT_MESSAGE");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }
    }

    /**
     * Does nothing when activity or message is null. A null or empty title is replaced by the app
     * name. The OK button calls listner, which may be null, in which case it only closes the
     * dialog.
     */
    public static void showAlertDialog(boolean isErrorAlert, Activity activity, String title, String message, final DialogInterface.OnClickListener listner) {
        if (activity != null && message != null) {
            if (TextUtils.isEmpty(title)) {
                title = Constants.Defaults.APP_NAME.getValue(activity);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(message)
                    .setTitle(title);
            builder.setPositiveButton("OK", listner);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Same as the overload above, except the title is always the app name.
     */
    public static void showAlertDialog(Activity activity, String message, final DialogInterface.OnClickListener listner) {
        if (activity != null && message != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setMessage(message)
                    .setTitle(Constants.Defaults.APP_NAME.getValue(activity));
            builder.setPositiveButton("OK", listner);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Maps a response to the text to show. A null response gives the generic unknown error, and a
     * successful response gives null. Known error codes get their fixed messages, checked in the
     * order listed. For any other code, the server-provided default named "ERROR_" + code is
     * tried; for example, code 42 looks up "ERROR_42". If that lookup returns null or a string of
     * length 0 or 1, the server's own errorMsg is used. Any exception makes the method return
     * null.
     */
    public static String getErrorMsg(Activity activity, SRequest.Response response) {
        try {
            String log = null;
            if (response == null) {
                log = Constants.Defaults.EM_UNKNOWN.getValue(activity);
            } else if (response.success) {
                log = null;
                // no need to show error alert for success...
            } else if (response.error != null && response.error.errorCode == SRequest.ERROR_CODE_NO_INTERNET_CONNECTION) {
                log = Constants.Defaults.NO_INTERNET_MSG.getValue(activity);
            } else if (response.error != null && response.error.errorCode == SRequest.ERROR_CODE_REQUEST_TIME_OUT) {
                log = Constants.Defaults.TIME_OUT_REQUEST_ERROR_MSG.getValue(activity);
            } else if (response.error != null && response.error.errorCode == SRequest.ERROR_CODE_COUPON_ALREADY_REDEEMED) {
                log = Constants.Defaults.EM_COUPON_ALLREADY_REDEEMED.getValue(activity);
            } else if (response.error != null && response.error.errorCode == SRequest.ERROR_CODE_UN_KNOWN_ERROR) {
                log = Constants.Defaults.EM_UNKNOWN.getValue(activity);
            } else if (response.error != null && response.error.errorCode == SRequest.ERROR_CODE_UNKNOWN_HOST) {
                log = Constants.Defaults.EM_UNKNOWN_HOST.getValue(activity);
            }else if (response.error != null && response.error.errorCode == SRequest.ERROR_CODE_NOT_SIGNED_ID) {
                log = Constants.Defaults.EM_NOT_SIGNED_IN.getValue(activity);
            }else if (response.error != null && response.error.errorCode == SRequest.ERROR_CODE_INVALID_REDEEMPTION_CODE) {
                log = Constants.Defaults.EM_INVALID_REDEEMPTION_CODE.getValue(activity);
            } else if (response.error == null) {
                log = Constants.Defaults.EM_UNKNOWN.getValue(activity);
            } else {
                if (response.error.errorCode != null) {
                    log = SClientManager.getInstance().getServerDefault(activity, "ERROR_" + response.error.errorCode);
                }
                if (log == null || log.length() <= 1) {
                    log = response.error.errorMsg;
                }
            }
            return log;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A successful response returns without showing anything. When getErrorMsg yields null, the
     * delegate also shows nothing, because it ignores a null message.
     */
    public static void showAlertDialog(Activity activity, SRequest.Response response, final DialogInterface.OnClickListener onClickListner) {
        try {
            String title = Constants.Defaults.APP_NAME.getValue(activity);
            String message;
            if (response == null) {
                message = Constants.Defaults.EM_UNKNOWN.getValue(activity);
            } else if (response.success) {
                return;
            } else {
                message = Utils.getErrorMsg(activity, response);
            }
            showAlertDialog(true, activity, title, message, onClickListner);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shorthand with no click listener, so OK only closes the dialog.
     */
    public static void showAlertDialog(Activity activity, SRequest.Response response) {
        Utils.showAlertDialog(activity, response, null);
    }

    /**
     * Same selection as the dialog variant, shown as a short toast. Any exception is swallowed
     * without logging.
     */
    public static void makeToast(Activity activity, SRequest.Response response) {
        try {
            String message;
            if (response == null) {
                message = Constants.Defaults.EM_UNKNOWN.getValue(activity);
            } else if (response.success) {
                return;
            } else {
                message = Utils.getErrorMsg(activity, response);
            }
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {

        }
    }

    /**
     * Unlike isNetworkAvailable, this accepts a null context (returning false) and also counts a
     * connection that is still being set up.
     */
    public static boolean isOnline(Context ctx) {
        boolean result = false;
        if (ctx != null) {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns true only when a non-null context reports a connection. A null context returns false
     * without showing any alert.
     */
    public static boolean showAlertIfNoInternet(Context ctx) {
        boolean result = false;
        if (ctx != null) {
            if (!isOnline(ctx)) {
                showNoInternetAlert(ctx);
            } else {
                result = true;
            }
        }
        return result;
    }

///////ActionBar
    final static boolean appSupportsDynamicActionBarBackgroundColors = false;

    public static void updateActionBarBackground(Context context, ActionBar actionBar) {
    }

    /**
     * Returns the distance in meters between two points, or -1 when any coordinate is null or the
     * computation throws. distanceBetween writes the distance into results[0] and the bearings
     * into the later slots, so the array must have at least one element.
     */
    public static Float distance(Double startLatitude, Double startLongitude, Double endLatitude, Double endLongitude) {
        Float distanceResult;
        try {
            if (startLatitude != null && startLongitude != null && endLatitude != null && endLongitude != null) {
                float[] results = new float[3];
                Location.distanceBetween(startLatitude, startLongitude, endLatitude, endLongitude, results);
                distanceResult = results[0];
            } else {
                distanceResult = -1.0f;
            }
            return distanceResult;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1.0f;
    }

    /**
     * Turns meters into a kilometer label. Zero, negative or null input gives null; null reaches
     * the catch when it is unboxed. Below 10 km two decimals are kept, otherwise none: 3500 m
     * gives "3.50km" and 12600 m gives "13km". String.format uses the default locale, so the
     * decimal separator can differ. The "km" unit is drawn at 75% of the text size.
     */
    public static CharSequence formatedDistanceInKm(Float distanceInMeters) {
        CharSequence distStr = null;
        try {
            float distance = distanceInMeters;
            if (distance <= 0) {
                return null;
            }
            distance = distance / 1000.0f;
            if (distance < 10.0f) {
                distStr = String.format("%.2f", distance);
            } else {
                distStr = String.format("%.0f", distance);
            }
            String unit = "km";
            SpannableString span1 = new SpannableString(unit);
            span1.setSpan(new RelativeSizeSpan(0.75f), 0, unit.length(), 0);
            distStr = TextUtils.concat(distStr, span1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return distStr;
    }

    /**
     * Builds a two-line address: the booth line (only when a unit number exists), then "\nAdd: "
     * followed by street, country name and postal code. For unit "B7", street "Main St", country
     * "Exampleland" and postal "123456" the result is "Booth number: B7\nAdd: Main St, Exampleland
     * 123456". A null address or manager gives "".
     */
    public static String getAddressAsStringUnitno(Context context, SClientManager sManager, SAddress adr) {
        if (adr == null || sManager == null) {
            return "";
        }
        char[] coma = ", ".toCharArray();
        Boolean sac = false;
        StringBuilder sb = new StringBuilder();
        String part = adr.getUnitNo();
        if (part != null) {
            sb.append("Booth number: ");
            sb.append(part);
        }
        sb.append("\nAdd: ");
        part = adr.getStreet();
        if (part != null) {
            sb.append(part);
            sac = true;
        }
        // The comma follows the street only when a street was present, because the flag starts
        // false and the unit line does not set it.
        if (sac) {
            sb.append(coma);
        }
        SCountry c = sManager.getCountryById(context, adr.getCountryId());
        if (c != null) {
            part = c.getName();
        } else {
            part = null;
        }
        if (part != null) {
            sb.append(part);
            sac = true;
        }

        // Once a street or country has set the flag, a space is added before the postal code; the
        // flag is never cleared.
        if (sac) {
            sb.append(" ");
        }
        part = adr.getPostalCode();
        if (part != null) {
            sb.append(part);
            sac = true;
        }

        return sb.toString();
    }

    /**
     * Single-line variant. For unit "12", street "Main St", country "Exampleland" and postal
     * "123456" it returns "12 Main St, Exampleland 123456". Without a street it returns "12
     * Exampleland 123456". A null address or manager gives "".
     */
    public static String getAddressAsString(Context context, SClientManager sManager, SAddress adr) {
        if (adr == null || sManager == null) {
            return "";
        }
        char[] coma = ", ".toCharArray();
        Boolean sac = false;
        StringBuilder sb = new StringBuilder();
        String part = adr.getUnitNo();
        if (part != null) {
            sb.append(part);
            sac = false;
        }
        // The flag is still false at this point whether or not a unit number was present, so this
        // step always appends a single space, even when no unit number precedes it.
        if (sac) {
            sb.append(coma);
        } else {
            sb.append(" ");
        }
        part = adr.getStreet();
        if (part != null) {
            sb.append(part);
            sac = true;
        }
        if (sac) {
            sb.append(coma);
        }
        // The country name is resolved from the address's country id through the manager. An
        // unknown id leaves the country out.
        SCountry c = sManager.getCountryById(context, adr.getCountryId());
        if (c != null) {
            part = c.getName();
        } else {
            part = null;
        }
        if (part != null) {
            sb.append(part);
            sac = true;
        }

        if (sac) {
            sb.append(" ");
        }
        part = adr.getPostalCode();
        if (part != null) {
            sb.append(part);
            sac = true;
        }

        return sb.toString();
    }

    /**
     * The flag defaults to false, so the sign-in screen opens on the first call and the flag is
     * then stored as true; later calls do nothing. Mode 0 is MODE_PRIVATE, and this preferences
     * file is shared with the in-app message delay. The activity must not be null.
     */
    static public void showSignInIfFirstLunch(Activity activity) {
        SharedPreferences settings = activity.getSharedPreferences("Home_MyPrefsFile", 0);
        boolean notfirstlunch = settings.getBoolean("FIRST_TIME_LUNCH_APP_PREFS_KEY", false);
        if (!notfirstlunch) {
            MimelorFragmentActivity.fireFragmentIntent(activity, SigninFragment.class, null);
            // We need an Editor object to make preference changes.
            // All objects are from android.context.Context
            SharedPreferences.Editor editor = settings.edit();
            // Set only after the sign-in screen has been launched. commit writes synchronously, so
            // the flag is on disk before this method returns.
            editor.putBoolean("FIRST_TIME_LUNCH_APP_PREFS_KEY", true);
            // Commit the edits!
            editor.commit();
        }
    }

    /**
     * Reads the string resource named by the application label. If the label is not a resource
     * (labelRes is 0) or the lookup fails, the exception is logged and null is returned.
     */
    public static String getAppName(Context context) {
        Logger LOG = LoggerFactory.getLogger(context.getClass());
        String title = null;
        try {
            title = (context.getResources().getString(context.getApplicationInfo().labelRes));
        } catch (Exception e) {
            printException(e, LOG);
        }
        return title;
    }

    /**
     * patren is a regular expression, so literal special characters in it must be escaped.
     * quoteReplacement makes any $ or \ in the replacement literal, and a null replacement removes
     * the match. If anything throws, such as a null input or an invalid pattern, the input is
     * returned unchanged.
     */
    static public String replaceAllPatren(String string, String patren, String replacement) {
        try {
            string = string.replaceAll(patren, Matcher.quoteReplacement(replacement == null ? "" : replacement));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return string;
    }

    /**
     * Fills a template whose placeholders are words wrapped in triple asterisks, for example
     * ***app_name***. App-wide values are always substituted. Campaign, merchant, location and
     * event values are substituted only when the id resolves to an object, so placeholders for
     * missing objects stay in the text verbatim. The entity lookups run before the try, so
     * failures there reach the caller. Any failure inside the try returns "".
     */
    public static String getFormatedShareMessage(Context context, Integer campaignId, Integer merchantId, Integer locationId, Integer eventId, String organiserName, String templateMsg) {
        SCampaign campaign = SClientManager.getInstance().getCampaignById(context, campaignId);
        SMerchant merchant = SClientManager.getInstance().getMerchantById(context, merchantId);
        SLocation location = SClientManager.getInstance().getLocationById(context, locationId);
        SEvent event = SClientManager.getInstance().getEventCampaignById(context, eventId);
        String s = "";
        Logger LOG = LoggerFactory.getLogger(context.getClass());
        try {
            // A null template throws here and the method returns "".
            String msg = new String(templateMsg);
            LOG.debug("baseMsg: " + msg);
            String key = "\\*\\*\\*app_name\\*\\*\\*";
            String value = Constants.Defaults.APP_NAME.getValue(context);
            msg = replaceAllPatren(msg, key, value);

            key = "\\*\\*\\*app_launcher_link\\*\\*\\*";
            value = Constants.Defaults.APP_LAUNCHER_LINK.getValue(context);
            msg = replaceAllPatren(msg, key, value);

            key = "\\*\\*\\*app_share_link\\*\\*\\*";
            value = Constants.Defaults.APP_SHARE_LINK.getValue(context);
            msg = replaceAllPatren(msg, key, value);

            key = "\\*\\*\\*app_Id\\*\\*\\*";
            value = context.getResources().getString(R.string.appid);
            // From here on s holds the latest complete result. Each block below reads from s,
            // chains its intermediate replacements through msg, and writes its final step back to
            // s, so a skipped block leaves s untouched.
            s = replaceAllPatren(msg, key, value);
            if (campaign != null) {
                key = "\\*\\*\\*campaign_share_link\\*\\*\\*";
                value = campaign.getShareLink();
                msg = replaceAllPatren(s, key, value);

                key = "\\*\\*\\*campaign_name\\*\\*\\*";
                value = campaign.getName();
                msg = replaceAllPatren(msg, key, value);

                key = "\\*\\*\\*campaign_desc\\*\\*\\*";
                value = campaign.getDescription();
                msg = replaceAllPatren(msg, key, value);

                key = "\\*\\*\\*campaign_id\\*\\*\\*";
                // Concatenating with "" turns a null id into the text "null" instead of failing.
                value = "" + campaign.getId();
                msg = replaceAllPatren(msg, key, value);

                key = "\\*\\*\\*campaign_image\\*\\*\\*";
                // Only the first image is used. A missing or empty image array maps the
                // placeholder to null, which replaceAllPatren turns into an empty string.
                if (campaign.getImages() != null && campaign.getImages().length > 0) {
                    value = campaign.getImages()[0];
                } else {
                    value = null;
                }
                s = replaceAllPatren(msg, key, value);
            }

            if (merchant != null) {
                key = "\\*\\*\\*merchant_share_link\\*\\*\\*";
                value = merchant.getShareLink();
                msg = replaceAllPatren(s, key, value);

                key = "\\*\\*\\*merchant_name\\*\\*\\*";
                value = merchant.getName();
                msg = replaceAllPatren(msg, key, value);

                key = "\\*\\*\\*merchant_desc\\*\\*\\*";
                value = merchant.getDescription();
                msg = replaceAllPatren(msg, key, value);

                key = "\\*\\*\\*merchant_id\\*\\*\\*";
                value = "" + merchant.getId();
                msg = replaceAllPatren(msg, key, value);

                key = "\\*\\*\\*merchant_image\\*\\*\\*";
                if (merchant.getImages() != null && merchant.getImages().length > 0) {
                    value = merchant.getImages()[0];
                } else {
                    value = null;
                }
                s = replaceAllPatren(msg, key, value);
            }
            if (location != null) {
                key = "\\*\\*\\*location_share_link\\*\\*\\*";
                value = location.getShareLink();
                msg = replaceAllPatren(s, key, value);

                key = "\\*\\*\\*location_name\\*\\*\\*";
                value = location.getName();
                msg = replaceAllPatren(msg, key, value);

                key = "\\*\\*\\*location_desc\\*\\*\\*";
                value = location.getDescription();
                msg = replaceAllPatren(msg, key, value);

                key = "\\*\\*\\*location_id\\*\\*\\*";
                value = "" + location.getId();
                msg = replaceAllPatren(msg, key, value);

                key = "\\*\\*\\*location_image\\*\\*\\*";
                if (location.getImages() != null && location.getImages().length > 0) {
                    value = location.getImages()[0];
                } else {
                    value = null;
                }
                s = replaceAllPatren(msg, key, value);
            }
            if (event != null) {
                key = "\\*\\*\\*event_share_link\\*\\*\\*";
                value = event.getShareLink();
                msg = replaceAllPatren(s, key, value);

                key = "\\*\\*\\*event_name\\*\\*\\*";
                value = event.getName();
                msg = replaceAllPatren(msg, key, value);

                key = "\\*\\*\\*event_desc\\*\\*\\*";
                value = event.getDescription();
                msg = replaceAllPatren(msg, key, value);

                key = "\\*\\*\\*event_id\\*\\*\\*";
                value = "" + event.getId();
                msg = replaceAllPatren(msg, key, value);

                key = "\\*\\*\\*event_image\\*\\*\\*";
                if (event.getImages() != null && event.getImages().length > 0) {
                    value = event.getImages()[0];
                } else {
                    value = null;
                }
                s = replaceAllPatren(msg, key, value);
            }
            // A null organiser name leaves ***organiser_name*** in the text.
            if (organiserName != null) {
                key = "\\*\\*\\*organiser_name\\*\\*\\*";
                value = organiserName;
                s = replaceAllPatren(s, key, value);
            }
            LOG.debug("getFormatShareMessage: " + s);
        } catch (Exception e) {
            e.printStackTrace();
            s = "";
        }
        return s;
    }

    /**
     * Hides the soft keyboard for the view that currently has focus. With no focused view or
     * window token, nothing happens. HIDE_NOT_ALWAYS leaves open a keyboard that was opened with
     * the forced flag. Failures are logged through the activity's logger when it was created,
     * otherwise printed.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity != null) {
            Logger LOG = null;
            try {
                LOG = LoggerFactory.getLogger(activity.getClass());
                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    if (activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null) {
                        inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            } catch (Exception e) {
                if (LOG != null) {
                    printException(e, LOG);
                } else {
                    e.printStackTrace();
                }
            }
        }


    }

    /**
     * Returns the outlet's name, or "" when it has none. The outlet must not be null.
     */
    public static String getOutletFullName(Context context, SOutlet outlet) {
        String title = "";
        if (outlet.getName() != null) {
            title = title + (outlet.getName());
            if (Constants.Defaults.APPEND_MALL_NAME_OUTLETS.getIntValue(context) == 1) {
                SClientManager.getInstance().getLocationById(context, outlet.getLocationId());
            }
        }
        return title;
    }

    public static Map<String, String> extractParams(String query) {
        Map<String, String> map = new HashMap<String, String>();
        if (query != null) {
            try {
                String[] parts = query.split("\\?");
                if (parts.length > 1) {
                    String[] params = parts[1].split("&");
                    for (String param : params) {
                        try {
                            String name = param.split("=")[0];
                            String value = param.split("=")[1];
                            map.put(name, value);
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Cache mapping location id to meters from the current position. It is filled by
     * getLocationsDistance and set back to null whenever that method sees no usable coordinates.
     */
    private static SparseArray<Float> s_locationsDistances;

    public static SparseArray<Float> getLocationsDistance(Context context) {
        Double lat = SClientManager.getInstance().getLatitude();
        Double lng = SClientManager.getInstance().getLongitude();
        // Null, 0 or -1 in either coordinate is treated as having no position. The cache is
        // cleared so that stale distances are not served, and null is returned.
        if (lat == null || lng == null || lat == 0 || lng == 0 || lat == -1 || lng == -1) {
            s_locationsDistances = null;
            return s_locationsDistances;
        }
        // With a valid position, an existing cache is returned as is. It is rebuilt only after a
        // call with an unusable position has cleared it.
        if (s_locationsDistances != null) {
            return s_locationsDistances;
        }
        SparseArray<Float> locationsDistances = new SparseArray<Float>();
        for (SLocation l : SClientManager.getInstance().getAllLocations(context)) {
            try {
                Float dist = Utils.distance(lat, lng, l.getCoordinates().getLatitude(), l.getCoordinates().getLongitude());
                // Negative results mean distance failed or had missing coordinates, and those
                // locations are left out. A location whose coordinates object throws is skipped by
                // the catch.
                if (dist != null && dist >= 0) {
                    locationsDistances.put(l.getId(), dist);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        s_locationsDistances = locationsDistances;
        return s_locationsDistances;
    }

    /**
     * The full stack trace goes to trace level and only the message goes to error level, so at
     * default levels just the message appears. getMessage may be null.
     */
    public static void printException(Exception e, Logger LOG) {
        LOG.trace(Log.getStackTraceString(e));
        LOG.error(e.getMessage());
    }

    final static boolean APP_SUPPORTS_MULTI_MALL_OPTIONS = false;

    public static boolean isHaveMultipleMalls(Context context) {
        return false;
    }

    public static List<SLocation> getListLocations(Context context) {
        return SClientManager.getInstance().getAllLocations(context);
    }

    /**
     * Going through Float.toString keeps the decimal digits the float prints as, instead of its
     * exact binary expansion. round(2.345f, 2) therefore becomes 2.35 using HALF_UP.
     */
    public static float round(float value, int decimalPlace) {
        BigDecimal bd = new BigDecimal(Float.toString(value));
        bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
        return bd.floatValue();
    }

    /**
     * A value with a positive fractional part is formatted with pressionFormat; otherwise only its
     * whole part is printed. With symbol "$": 12.0f gives "$12", and 12.5f with "%.2f" gives
     * "$12.50". For negative values the difference is never positive, so -12.5f gives "$-12".
     */
    public static String convertFloatValueToString(float value, String currencySymbol, String pressionFormat) {
        String ret = null;
        if (((value - (long) value) > 0)) {
            ret = currencySymbol + String.format(pressionFormat, value);
        } else {
            ret = currencySymbol + String.valueOf((long) value);
        }
        return ret;
    }

    /**
     * Double version of the method above, with the same branch rule and the same handling of
     * negative values.
     */
    public static String convertDoubleValueToString(double value, String currencySymbol, String pressionFormat) {
        String ret = null;
        if (((value - (long) value) > 0)) {
            ret = currencySymbol + String.format(pressionFormat, value);
        } else {
            ret = currencySymbol + String.valueOf((long) value);
        }
        return ret;
    }

    /**
     * Anything Double.parseDouble accepts counts as numeric, including "NaN", "Infinity", "1e5"
     * and surrounding whitespace. Only NumberFormatException is caught, so a null argument throws
     * to the caller.
     */
    public static boolean isNumeric(String str) {
        boolean ret = false;
        try {
            Double.parseDouble(str);
            ret = true;
        } catch (NumberFormatException e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Reads a JSON message from the server defaults. Every key read here is required, and a
     * missing key throws, so the method returns false. Returns true when checkAndShowInAppMessage
     * was called, which then either shows a dialog or finishes splash loading itself. Returns
     * false when the caller must go on alone: no message, invalid JSON, or a suppression time that
     * has not yet passed.
     */
    public static boolean willShowUpdatePopup(final Activity activity) {
        if (activity == null) {
            return false;
        }

        String jsonMessage = Constants.Defaults.LAUNCH_SCREEN_IN_APP_MESSAGE.getValue(activity);
        System.out.println("jsonMessage: " + jsonMessage);
        if (jsonMessage != null && jsonMessage.trim().length() > 0) {
            JSONObject inAppMessageObject = null;
            try {
                inAppMessageObject = new JSONObject(jsonMessage);
                final String message = inAppMessageObject.getString("message");
                String requiredVersion = inAppMessageObject.getString("requiredVersion");
                boolean isForce = inAppMessageObject.getBoolean("force");
                final String actionUrl = inAppMessageObject.getString("actionUrl");
                String cancelButtonTitle = inAppMessageObject.getString("cancelButonTitle");
                String okButtonTitle = inAppMessageObject.getString("okButonTitle");
                long oncePerTimeInMinutes = inAppMessageObject.getLong("oncePerTimeInMinutes");

                SharedPreferences sharedPreferences = activity.getSharedPreferences("Home_MyPrefsFile", 0);
                // Holds the epoch-millisecond time before which the popup is suppressed; -1 means
                // no suppression is pending.
                long delayTimeRemainingInMilisecons = sharedPreferences.getLong("IN_APP_MESSAGE_DELAY_TIME_IN_MILISECONS_PREFERENCE", -1);
                if (delayTimeRemainingInMilisecons == -1) {
                    checkAndShowInAppMessage(activity, message, requiredVersion, isForce, actionUrl, cancelButtonTitle, okButtonTitle, oncePerTimeInMinutes);
                } else {
                    long currentMiliseconds = Calendar.getInstance().getTimeInMillis();
                    if (delayTimeRemainingInMilisecons > currentMiliseconds) {
                        return false;
                    } else {
                        SharedPreferences.Editor edit = sharedPreferences.edit();
                        edit.putLong("IN_APP_MESSAGE_DELAY_TIME_IN_MILISECONS_PREFERENCE", -1);
                        edit.apply();
                        // The expired suppression is cleared and the check runs with 0 minutes, so
                        // this showing records no new delay. The next launch sees -1 and records
                        // one.
                        checkAndShowInAppMessage(activity, message, requiredVersion, isForce, actionUrl, cancelButtonTitle, okButtonTitle, 0);
                    }
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * The popup appears only when the installed version compares as exactly -1 against the
     * required version, meaning older. Every path that shows no popup calls loadingFinished, and
     * so does the cancel button, so the activity must be a SplashScreenActivity; a failed cast
     * propagates to the catch in willShowUpdatePopup.
     */
    private static void checkAndShowInAppMessage(final Activity activity, String message, String requiredVersionStr, boolean isForce, final String actionUrl, String cancelButtonTitle, String okButtonTitle, long oncePerTimeInMinutes) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            Version currentVersion = new Version(packageInfo.versionName);
            Version requiredVersion = new Version(requiredVersionStr);
            if (currentVersion.compareTo(requiredVersion) == -1) {
                if (activity != null && message != null) {

                    // Opens actionUrl, then closes the dialog and finishes the current activity,
                    // so accepting leaves the splash flow.
                    final DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(actionUrl));
                            activity.startActivity(i);
                            dialog.dismiss();
                            activity.finish();
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                    builder.setMessage(message)
                            .setTitle(Constants.Defaults.APP_NAME.getValue(activity));

                    // The dialog cannot be dismissed with back or an outside tap, so the user must
                    // choose a button. A forced message offers only the confirm button.
                    builder.setCancelable(false);
                    if (isForce) {
                        builder.setPositiveButton(okButtonTitle, confirmListener);
                    } else {
                        builder.setPositiveButton(okButtonTitle, confirmListener);
                        builder.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ((SplashScreenActivity) activity).loadingFinished(true);
                            }
                        });
                    }

                    // The suppression time is saved before the dialog is shown. For 30 minutes, 30
                    // * 60 * 1000 = 1,800,000 ms is added to the current time; the arithmetic is
                    // done in long.
                    if (oncePerTimeInMinutes > 0) {
                        long timeToSave = Calendar.getInstance().getTimeInMillis() + oncePerTimeInMinutes * 60 * 1000;
                        SharedPreferences sharedPreferences = activity.getSharedPreferences("Home_MyPrefsFile", 0);
                        SharedPreferences.Editor edit = sharedPreferences.edit();
                        edit.putLong("IN_APP_MESSAGE_DELAY_TIME_IN_MILISECONS_PREFERENCE", timeToSave);
                        edit.apply();
                    }

                    AlertDialog dialog = builder.create();
                    dialog.show();

                } else {
                    ((SplashScreenActivity) activity).loadingFinished(true);
                }
            } else {
                ((SplashScreenActivity) activity).loadingFinished(true);
            }
        } catch (PackageManager.NameNotFoundException e) {
            ((SplashScreenActivity) activity).loadingFinished(true);
            // A missing package info still ends splash loading before the trace is printed.
            e.printStackTrace();
        }

    }


    /**
     * Shows the number in a confirmation dialog; a null or empty number shows nothing. The call
     * button passes the context to fireCallIntent as an Activity, so the context must be an
     * Activity.
     */
    public static void dialPhone(Context context, String phoneNo) {
        if (phoneNo != null && phoneNo.length() > 0) {
            // create dialog
            final Context ctx = context;
            final String phone = phoneNo;
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(Constants.Defaults.APP_NAME.getValue(context));
            TextView tvMessage = new TextView(ctx);
            tvMessage.setText("\n" + phone + "\n");
            tvMessage.setGravity(Gravity.CENTER_HORIZONTAL);
            // setTextSize with a bare number is in sp, so the number scales with the user's font
            // setting.
            tvMessage.setTextSize(18);
            builder.setView(tvMessage);
            // Add the buttons
            builder.setPositiveButton(context.getString(R.string.call_text),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            fireCallIntent((Activity) ctx, phone);
                            dialog.dismiss();
                        }
                    });
            builder.setNegativeButton(context.getString(R.string.cancel_text),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            // Create the AlertDialog
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Returns meters from the current position to the object's location, or null when the distance
     * is unknown. Classes are matched exactly, so subclasses of these types fall through with no
     * location. An outlet uses its location and a location uses itself. A campaign uses the
     * nearest location among its outlets whose distance is cached.
     */
    public static Float getDistanceFromCurrentLocation(Context context, SObject object) {
        if (object == null) {
            return null;
        }
        Float f = null;
        Integer locationId = null;
        if (object.getClass() == SOutlet.class) {
            locationId = ((SOutlet) object).getLocationId();
        } else if (object.getClass() == SLocation.class) {
            locationId = ((SLocation) object).getId();
        } else if (object.getClass() == SCampaign.class) {
            SCampaign campaign = (SCampaign) object;
            Integer[] outletIds = campaign.getOutletIds();
            Float dist = null;
            // Without a usable position there are no distances, so a campaign returns null at
            // once.
            SparseArray<Float> locDistHashmap = Utils.getLocationsDistance(context);
            if (locDistHashmap == null) {
                return null;
            }
            for (Integer outletId : outletIds) {
                SOutlet outlet = SClientManager.getInstance().getOutletById(context, outletId);
                if (outlet != null) {
                    Float odist = locDistHashmap.get(outlet.getLocationId());
                    if (odist != null) {
                        // Keeps the smallest distance seen. When two outlets tie, the earlier
                        // outlet's location is kept because the comparison is strict.
                        if (dist == null) {
                            dist = odist;
                            locationId = outlet.getLocationId();
                        } else if (odist < dist) {
                            dist = odist;
                            locationId = outlet.getLocationId();
                        }
                    }
                }
            }
        }

        if (locationId != null) {
            // The campaign path looks up the same distance again through its chosen location id,
            // so all three kinds share this final step.
            SparseArray<Float> locDistHashmap = Utils.getLocationsDistance(context);
            if (locDistHashmap != null) {
                f = locDistHashmap.get(locationId);
            }
        }
        return f;

    }

    /**
     * Shows a custom dialog with PayPal, credit card and cancel buttons. Each payment button
     * dismisses the dialog first and then calls its listener, if not null, with the clicked
     * button.
     */
    public static void showPaymentOptions(Context context, final View.OnClickListener onClickPaypalListener, final View.OnClickListener onClickCreditCardListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View alertView = LayoutInflater.from(context).inflate(R.layout.payment_options_alert_dialog_view, null);
        final Button payWithPaypayBtn = (Button) alertView.findViewById(R.id.payWithPaypalBtn);
        final Button payWithCreditCardBtn = (Button) alertView.findViewById(R.id.payWithCreditCardBtn);
        Button cancelBtn = (Button) alertView.findViewById(R.id.cancelBtn);
        builder.setView(alertView);
        final AlertDialog alert = builder.create();
        payWithPaypayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
                if (onClickPaypalListener != null) {
                    onClickPaypalListener.onClick(v);
                }
            }
        });
        payWithCreditCardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
                if (onClickCreditCardListener != null) {
                    onClickCreditCardListener.onClick(v);
                }
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        alert.show();
    }

    /**
     * The pattern groups digits by three and keeps no fraction digits, so 1234567 gives
     * "1,234,567" and 1234.56 gives "1,235". Separators follow the default locale. A non-number
     * argument makes format throw.
     */
    public static String getDecimalFormatedString(Object number) {
        if (number == null) {
            return null;
        }
        DecimalFormat formatter = new DecimalFormat("#,###,###");
        return formatter.format(number);
    }

    /**
     * Returns "Release " followed by the package's version name, or null when the package info
     * cannot be read.
     */
    public static String getAppVersionNo(Context context) {
        String version = null;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = "Release " + pInfo.versionName;
        } catch (Exception e) {
        }
        return version;
    }

    private final static boolean isDebug = true;
}
