/*
 * Defines the string keys, labels and flags shared across the app, plus two enums that carry
 * behaviour. MenuType writes its ordinal into an Intent or Bundle under a key built from its class
 * name and a caller-chosen prefix, and reads it back by indexing values(), falling back to NONE
 * when nothing was stored. Defaults uses each constant's name() to look up a server-provided
 * default through SClientManager, with fallbacks for a null context, a missing value and the app
 * name, and offers int and float views parsed from that string.
 */
package com.mimelor.eys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mimelor.SClientManager;
import com.mimelor.utils.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *         All the constants that will be used throughout the project are
 *         defined here
 */
public class Constants {

    /**
     * Preference keys below are stored in the shared preferences file with this name, so changing
     * it leaves earlier saved values behind under the old file.
     */
    public static final String SHARED_PREFERENCES_FILE_NAME = "Home_MyPrefsFile";
    public static final String FIRST_TIME_LUNCH_APP_PREFS_KEY = "FIRST_TIME_LUNCH_APP_PREFS_KEY";
    public static final String IN_APP_MESSAGE_DELAY_TIME_IN_MILISECONS_PREFERENCE = "IN_APP_MESSAGE_DELAY_TIME_IN_MILISECONS_PREFERENCE";
    public static final String LAST_VISIT_REWARDS_LISTING_IN_MILISECONDS_TIME = "LAST_VISIT_REWARDS_LISTING_TIME_IN_MILISECONDS_TIME";
    public static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_ENDS_TEXT = "ENDS";
    public static final String SIGNED_IN_EMAILS_KEY = "SIGNED_IN_EMAILS_KEY";


    /* intent constants */
    public static final String REQUEST_RESULT = "REQUEST_RESULT";
    public static final String PENDING_REQUESTED_MENUTYPE = "PENDING_REQUESTED_MENUTYPE";
    public static final String CLOSE_AFTER_COMPLETE = "CLOSE_AFTER_COMPLETE";
    /*
    Do not change the order because MenuType ordinals are stored in intents and bundles
     */
    public static enum MenuType {
        /**
         * Each position is the stored code: FEATURED is 0, OFFERS is 1 and NONE is 22, so
         * inserting a constant before NONE shifts every later code and old extras decode to a
         * different menu.
         */
        FEATURED, OFFERS, MY_COUPONS, STORE_DIRECTORY, STORE_LOCATOR, WHATS_ON,
        VIEW_ON_MAP, CONCIERGE, CONNECT_WITH_US, INVITE_A_FRIEND, CLUB_313_MEMBERS,
        CLUB_313_REWARDS, SIGN_IN, SETTINGS, CONTACT_US, FAQS, SIGN_OUT, CATEGORIES, PROMOTIONS,
        SELECT_A_MALL, STORE_FINDER, SETTINGS_HEADER, NONE,LOCATION,CONNECT_FB;

        /**
         * Keys are built from the binary class name, "com.mimelor.eys.Constants$MenuType", so the
         * prefix "Home" gives "com.mimelor.eys.Constants$MenuTypeHome". Moving or renaming the
         * enum changes every key, and values stored under the old key then read back as NONE.
         */
        private static final String name = MenuType.class.getName();

        /**
         * A null prefix gives the bare class name as the key, so attaching and detaching must pass
         * the same prefix, null included, or the lookup misses.
         */
        private static String getKey(String prefixKey) {
            return prefixKey != null ? name + prefixKey : name;
        }

        /**
         * Stores the ordinal rather than the name, e.g. OFFERS attached with prefix "Home" puts 1
         * under the class name followed by "Home".
         */
        public void attachTo(Intent intent, String prefixKey) {
            intent.putExtra(getKey(prefixKey), ordinal());
        }

        public void attachTo(Bundle bundle, String prefixKey) {
            bundle.putInt(getKey(prefixKey), ordinal());
        }

        /**
         * hasExtra is checked first because a missing key would otherwise return -1 and
         * values()[-1] would throw; with the key present, the stored int indexes values()
         * directly.
         */
        public static MenuType detachFrom(Intent intent, String prefixKey) {
            return !intent.hasExtra(getKey(prefixKey)) ? NONE
                    : MenuType.values()[intent.getIntExtra(getKey(prefixKey), -1)];
        }

        /**
         * Here the missing key is detected through the -1 default of getInt instead of a presence
         * check, so a missing key and a stored -1 both give NONE.
         */
        public static MenuType detachFrom(Bundle intent, String prefixKey) {
            final int code = intent.getInt(getKey(prefixKey), -1);
            return code == -1 ? NONE
                    : MenuType.values()[intent.getInt(getKey(prefixKey), -1)];
        }
    }

    /**
     * All intent parameters used to pass information to child activities from
     * parent ones.
     */
    public static final String INTENT_PARAM_TAG = "PARAM_TAG";
    public static final String INTENT_PARAM_CAMPAIGN_ID = "CAMPAIGN_ID";
    public static final String INTENT_PARAM_EVENT_ID = "EVENT_ID";
    public static final String INTENT_PARAM_MERCHANT_ID = "MERCHANT_ID";
    public static final String INTENT_PARAM_OUTLET_ID = "OUTLET_ID";
    public static final String INTENT_PARAM_LOCATION_ID = "LOCATION_ID";
    public static final String INTENT_PARAM_CATEGORY_ID = "CATEGORY_ID";
    public static final String INTENT_PARAM_COUPON_ID = "COUPON_ID";
    public static final String INTENT_PARAM_INDOOR_MAP_ID = "INDOOR_MAP_ID";
    public static final String INTENT_PARAM_COUPON_TYPE = "INTENT_PARAM_COUPON_TYPE";
    /**
     * The coupon type extra is a boolean, where true selects used coupons and false selects new
     * ones.
     */
    public static final boolean INTENT_PARAM_COUPON_TYPE_USED = true;
    public static final boolean INTENT_PARAM_COUPON_TYPE_NEW = false;
    public static final String INTENT_PARAM_URL_SCHEEM_ID = "INTENT_PARAM_URL_SCHEEM_ID";
    public static final String INTENT_PARAM_URL_SCHEEM_TYPE = "INTENT_PARAM_URL_SCHEEM_TYPE";
    public static final String INTENT_PARAM_TRACK_ACTION_TYPE_ALERT = "INTENT_PARAM_TRACK_ACTION_TYPE_ALERT";
    public static final String INTENT_PARAM_SLEEP_TIME = "SLEEP_TIME";

    public static final String INTENT_PARAM_CLOSE_AFTER_RESULT = "INTENT_PARAM_CLOSE_AFTER_RESULT";

    public static final String INTENT_PARAM_PUSH_NOTIFICATION_TYPE = "PUSH_NOTIFICATION_TYPE";

    public static final String INTENT_PARAM_PUSH_NOTIFICATION_TYPE_C = "PUSH_NOTIFICATION_TYPE_C";
    public static final String INTENT_PARAM_PUSH_NOTIFICATION_TYPE_EC = "PUSH_NOTIFICATION_TYPE_EC";
    public static final String INTENT_PARAM_PUSH_NOTIFICATION_TYPE_COUPON = "INTENT_PARAM_PUSH_NOTIFICATION_TYPE_COUPON";
    public static final String INTENT_PARAM_PUSH_NOTIFICATION_ID = "PUSH_NOTIFICATION_ID";

    public static final String INTENT_PARAM_FOLLOW_TYPE = "FOLLOW_TYPE";
    public static final String INTENT_PARAM_FOLLOW_TYPE_MERCHANT = "FOLLOW_MERCHANT";
    public static final String INTENT_PARAM_FOLLOW_TYPE_LOCATION = "LOCATION_MERCHANT";
    public static final String INTENT_PARAM_FOLLOW_TYPE_CAMPAIGN = "FOLLOW_CAMPAIGN";
    public static final String INTENT_PARAM_FOLLOW_TYPE_EVENT = "FOLLOW_EVENT";
    public static final String INTENT_PARAM_ORGANISER_ID="ORGANISER_ID";

    public static final String INTENT_PARAM_FOLLOW_ID = "FOLLOW_ID";
    public static final String INTENT_PARAM_ORGANISER_NAME="ORGANISER_NAME";

    public static final String INTENT_PARAM_IS_FEATURE_CAMPAIGN = "IS_FEATURE_CAMPAIGN";

    public static final String[] SHARING_OPTIONS = {"Mail","SMS","Twitter","WhatsApp"};
    public static final String[] PAYMENT_OPTIONS = {"Pay With PayPal","Pay With Credit Card"};
    public static final String INTENT_PARAM_ACTIVE_CATEGORIES = "INTENT_PARAM_ACTIVE_CATEGORIES";
    public static final String INTENT_PARAM_SHOW_TITLE = "INTENT_PARAM_SHOW_TITLE";
    public static final String INTENT_PARAM_ACTIVE_MALLS="INTENT_PARAM_ACTIVE_MALLS";

    /**
     * Each constant's name() is the key sent to getServerDefault, so renaming a constant changes
     * which server value it reads.
     */
    public static enum Defaults {
        APP_NAME,
        PLAY_STORE_URL,
        APP_STORE_URL,
        PLAY_STORE_SHORT_URL,
        APP_STORE_SHORT_URL,
        APP_SHARE_LINK,
        APP_LAUNCHER_LINK,
        TERMS_OF_USE_URL,
        UNIVERSAL_TERMS_URL,
        FAQS_URL,
        CONTACT_US_MSG, PROFILE_UPDATE_MSG, PASSWORD_RESET_MSG, NO_INTERNET_MSG, TIME_OUT_REQUEST_ERROR_MSG, NO_EVENT_MSG, EM_UNKNOWN, EM_UNKNOWN_HOST, EM_NOT_SIGNED_IN, EM_COUPON_ALLREADY_REDEEMED, EM_INVALID_REDEEMPTION_CODE, CAMP_EMAIL_SHARE_MSG, EVENT_EMAIL_SHARE_MSG, MERCH_EMAIL_SHARE_MSG, LOCA_EMAIL_SHARE_MSG,
        CAMP_EMAIL_SHARE_TITLE, EVENT_EMAIL_SHARE_TITLE, MERCH_EMAIL_SHARE_TITLE, LOCA_EMAIL_SHARE_TITLE, CAMP_SMS_SHARE_MSG, EVENT_SMS_SHARE_MSG, MERCH_SMS_SHARE_MSG, LOCA_SMS_SHARE_MSG, CAMP_WHTATSPP_SHARE_MSG, EVENT_WHTATSPP_SHARE_MSG, MERCH_WHTATSPP_SHARE_MSG, LOCA_WHTATSPP_SHARE_MSG,
        CAMP_TWITTER_SHARE_MSG, EVENT_TWITTER_SHARE_MSG, MERCH_TWITTER_SHARE_MSG, LOCA_TWITTER_SHARE_MSG,
        CAMP_FB_SHARE_NAME, EVENT_FB_SHARE_NAME, MERCH_FB_SHARE_NAME, LOCA_FB_SHARE_NAME, CAMP_FB_SHARE_CAPTION, EVENT_FB_SHARE_CAPTION, MERCH_FB_SHARE_CAPTION, LOCA_FB_SHARE_CAPTION, CAMP_FB_SHARE_DESC, EVENT_FB_SHARE_DESC, MERCH_FB_SHARE_DESC, LOCA_FB_SHARE_DESC, CAMP_FB_SHARE_LINK, EVENT_FB_SHARE_LINK, MERCH_FB_SHARE_LINK,
        LOCA_FB_SHARE_LINK, CAMP_FB_SHARE_IMAGE, EVENT_FB_SHARE_IMAGE, MERCH_FB_SHARE_IMAGE, LOCA_FB_SHARE_IMAGE, BUY_NOW_OFFER_VALUE_FORMAT, BUY_NOW_OFFER_CURRENCY_SYMBOL, RESET_PASSWORD_SUCCESS_MSG, SELECT_LOCATION_MSG,
        MERCHANT_DETAIL_IMAGE_RATION, LOCATION_DETAIL_IMAGE_RATION,
        ADDED_EVENT_TO_CAL_MSG,APPEND_MALL_NAME_OUTLETS,
        EXPIRY_ALERTS_TURN_ON_MSG,
        NOT_FOLLOWING_MSG,
        OFFER_LISTING_HEADER_RATIO,
        OFFER_LISTING_HEADER_IMAGE,
        REWARD_LISTING_HEADER_RATIO,
        REWARD_LISTING_HEADER_IMAGE,
        EVENT_LISTING_HEADER_RATIO,
        EVENT_LISTING_HEADER_IMAGE,
        BRAND_LISTING_HEADER_IMAGE,
        BRAND_LISTING_HEADER_RATIO,
        SIGN_UP_SUCCESS_MSG,
        FBLOGIN_CANNOT_CHANGE_PASSWORD,
        MSG_CANNOT_GET_WALLETS_INFORMATION,
        MSG_INSUFFICIENT_POINTS,
        MSG_COMPLETE_ALL_MANDATORY_FIELDS,
        MSG_PASSWORDS_DO_NOT_MATCH,
        MSG_PROVIDE_NEW_PASSWORD,
        MSG_FILL_FIELD_NAME,
        MSG_SELECT_FIELD_NAME,
        MSG_PROVIDE_INFORMATION,
        MSG_PROVIDE_VALID_INFORMATION,
        MSG_ENTER_VALID_INFORMATION,
        MSG_ENTER_INFORMATION,
        MSG_PREFERENCE_SETTING_UPDATED,
        MSG_WHATSAPP_NOT_INSTALLED,
        MSG_UNABLE_TO_LOCATE_POSITION,
        MSG_SELECT_A_FIELD_NAME,
        MSG_NO_OFFERS_AVAILABLE,
        MSG_NO_REWARDS_AVAILABLE,
        MSG_NO_OFFERS_OUTLET,

        MSG_CLUB313_CARD_UPLOAD_IMAGE,
        MSG_SIGN_IN_FIRST_TIME,
        MSG_SIGN_UP_FIRST_TIME,
        LAUNCH_SCREEN_IN_APP_MESSAGE,
        LEARN_MORE_ABOUT_REWARDS;

        /**
         * Passes "" as the fallback, so a value the server does not supply comes back as "" rather
         * than null; a null context also gives "".
         */
        public String getValue(Context context){
            String result;
            if (context == null) {
                LOG.warn("context was null");
                result = "";
            }else {
                result = getValue(context, "");
            }
            return result;
        }

        /**
         * A logger per constant; these constants have no bodies, so getClass() is Defaults and all
         * of them log under the same name.
         */
        private Logger LOG = LoggerFactory.getLogger(this.getClass());

        /**
         * Parses the string from getValue, so a missing value becomes "", fails to parse, is
         * logged and yields 0; a server value "12" yields 12.
         */
        public int getIntValue(Context context){
            int result;
            if (context == null) {
                LOG.warn("context was null");
                result = 0;
            }else {
                String r = getValue(context);
                result = 0;
                try {
                    result = Integer.parseInt(r);
                }catch (Exception e) {
                    Utils.printException(e, LOG);
                }
            }
            return result;
        }

        /**
         * Same path as getIntValue with Float.parseFloat: "1.5" gives 1.5f, while an empty or
         * non-numeric value is logged and gives 0.
         */
        public float getFloatValue(Context context){
            float result;
            if (context == null) {
                LOG.warn("context was null");
                result = 0;
            }else {
                String r = getValue(context);
                result = 0;
                try {
                    result = Float.parseFloat(r);
                }catch (Exception e) {
                    Utils.printException(e, LOG);
                }
            }
            return result;
        }

        /**
         * For APP_NAME the _default argument is ignored and the app name from Utils is used when
         * the server has no value; every other constant falls back to _default.
         */
        public String getValue(Context context, String _default) {
            String result;
            if (context == null) {
                LOG.warn("context was null");
                result = "";
            }else {
                if (this == APP_NAME) {
                    String str = null;

                    try {
                        // Any exception from the lookup is logged and treated as a missing value,
                        // so it falls through to the app-name fallback.
                        str = SClientManager.getInstance().getServerDefault(context, this.name());
                    } catch (Exception e) {
                        Utils.printException(e, LOG);
                    }
                    if (str == null) {
                        LOG.warn("str value was null");
                        LOG.debug("default string value: " + Utils.getAppName(context));
                        result = Utils.getAppName(context);
                    } else {
                        result = str;
                    }
                }else {
                    String str = null;
                    try {
                        str = SClientManager.getInstance().getServerDefault(context, this.name());
                    } catch (Exception e) {
                        Utils.printException(e, LOG);
                    }
                    // When the server has no value, the caller's _default replaces it, and that
                    // default may itself be null.
                    if (str == null) {
                        str = _default;
                    } else {
                        LOG.warn("str value was null");
                    }

                    // This resource fallback runs only when both the server value and _default are
                    // null; through getValue(Context) the default is "", so that path never
                    // reaches it.
                    if (this == NO_INTERNET_MSG && str == null) {
                        LOG.info("no internet or str value null");
                        str = context.getResources().getString(R.string.no_internet_connectivity_msg);
                        if (str == null) {
                            LOG.warn("str value was null");
                        }
                    }
                    // The result can be null for a constant other than NO_INTERNET_MSG when the
                    // server has no value and the caller passed null as the default.
                    result = str;
                }
            }

            return result;
        }
    }
}
