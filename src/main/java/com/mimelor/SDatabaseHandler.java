/*
 * Keeps the app's local SQLite store and maps its rows to model objects. Opening the database in
 * the constructor makes the helper call onCreate or onUpgrade, which only set flags; once that
 * connection is closed, the constructor acts on them. A new file is overwritten with the database
 * bundled in assets, and an upgraded file gets the ALTER statements of DP_UPDATES_SQLS. Reads go
 * through reflection: each DbTable maps to a table name and to an SObject subclass whose Cursor
 * constructor builds one object per row. Writes use each object's ContentValues. A counter shared
 * by onOpen and close decides when the helper really closes.
 */
package com.mimelor;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseArray;

import com.mimelor.internal.DbTable;
import com.mimelor.internal.Utility;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCategory;
import com.mimelor.model.SCity;
import com.mimelor.model.SCountry;
import com.mimelor.model.SCoupon;
import com.mimelor.model.SEvent;
import com.mimelor.model.SFeaturedCampaign;
import com.mimelor.model.SLocation;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SObject;
import com.mimelor.model.SObjectArray;
import com.mimelor.model.SOutlet;
import com.mimelor.model.SProvince;
import com.mimelor.model.SState;
import com.mimelor.model.SUser;
import com.mimelor.model.SWalletTransaction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Package-private construction through the constructor below is the only way to get an instance,
 * so only code in com.mimelor can create the store.
 */
public class SDatabaseHandler extends SQLiteOpenHelper {

    /**
     * Passed to the helper and stamped into user_version after an asset copy. When it is higher
     * than the stored user_version, the helper calls onUpgrade on the next open.
     */
    private static final int VERSION = 9;
    private static final String TAG = "SDatabaseHandler";
    private static final String DATABASE_NAME = "mimelor_d.sqlite";
    /**
     * Static, and set only in the constructor after the first open. copyDatabase,
     * setDatabaseVersion and exportDb all read it, so they depend on a constructor having run that
     * far.
     */
    private static File DATABASE_FILE;
    private Context mContext;
    /**
     * Set from inside the helper callbacks while the constructor's getReadableDatabase call is
     * running, and read by the constructor right after that call returns.
     */
    private boolean mInvalidDatabaseFile = false, mIsUpgraded = false;
    /**
     * mOpenConnections rises in onOpen and falls in close and once in the constructor; the real
     * close happens only at zero. The two version fields are captured by onUpgrade for use in
     * doUpgrade.
     */
    private int mOpenConnections = 0, mNewVersion, mOldVersion;

    /**
     * Applied in full on every upgrade, whatever the old version was. Each statement runs in its
     * own transaction, so one that fails is logged and skipped and the rest still run. An ADD of a
     * column that already exists raises an error in SQLite, for example.
     */
    final String[] DP_UPDATES_SQLS = new String[]{
            "ALTER TABLE coupons ADD downloadedTime TEXT;",
            "CREATE TABLE IF NOT EXISTS [wallet_transactions] (id INTEGER PRIMARY KEY,dateCreated LONG LONG,amount double,description text,balance double,currency text,currencyId INTEGER, lastSyncTime LONG LONG);",

            "ALTER TABLE campaigns ADD currencyId INTEGER;",
            "ALTER TABLE campaigns ADD weight INTEGER;",


            "ALTER TABLE campaigns ADD capCount INTEGER DEFAULT 0;",
            "ALTER TABLE featured ADD capCount INTEGER DEFAULT 0;",

            "ALTER TABLE campaigns ADD lastAlertTimestamp TEXT;",
            "ALTER TABLE featured ADD lastAlertTimestamp TEXT;",

            "ALTER TABLE coupons ADD couponExpirationTime date;",
            "ALTER TABLE coupons ADD couponStartTime date;"

    };
    /**
     * Full current schema, run by onCreate in one transaction. It already has every column that
     * DP_UPDATES_SQLS adds to campaigns, coupons and featured, plus the wallet_transactions table,
     * so a new schema matches an upgraded one.
     */
    final String[] CREATE_TABLES = new String[]{
            "CREATE TABLE [campaigns] (id TEXT NOT NULL PRIMARY KEY,name TEXT,description TEXT,images TEXT,startTime date,endTime date,promoCode text,merchantRedemptionCode text,tAndC TEXT,barCodeImage text,couponExpirationTime date,couponStartTime date,retailValue float,campaignValue float,merchantId integer,outletIds TEXT,categoryIds text,locationIds text,transactionType TEXT,status TEXT,shareLink TEXT,tags TEXT DEFAULT [],type TEXT DEFAULT CAMPAIGN,subType TEXT,couponsAvailable integer,currency TEXT,currencyId INTEGER,weight INTEGER,capCount INTEGER DEFAULT 0, lastAlertTimestamp TEXT);",
            "CREATE TABLE categories (id TEXT NOT NULL PRIMARY KEY,name TEXT,image TEXT,subTitle TEXT,status text DEFAULT 0);",
            "CREATE TABLE cities (id integer NOT NULL PRIMARY KEY UNIQUE,name TEXT,parentid TEXT,countryid TEXT);",
            "CREATE TABLE countries (id integer NOT NULL PRIMARY KEY UNIQUE,name text,code text);",
            "CREATE TABLE [coupons] (id integer NOT NULL PRIMARY KEY,campaignId TEXT,time double,status TEXT,offlineInfo TEXT,type TEXT DEFAULT CAMPAIGN,downloadedTime TEXT, couponExpirationTime date, couponStartTime date);",
            "CREATE TABLE [events] (id integer NOT NULL PRIMARY KEY,name TEXT,description TEXT,images TEXT,startTime date,endTime date,campaignStartTime date,campaignEndTime date,repeatType TEXT,repeatDay TEXT,organiserId text,organiserType TEXT,venueId integer,venueType TEXT,type TEXT,status TEXT,shareLink boolean,tags TEXT DEFAULT [],custom3 boolean,custom4 boolean);",
            "CREATE TABLE [featured] (id integer NOT NULL PRIMARY KEY,campaignId TEXT,startTime LONG LONG,endTime LONG LONG,outletIds TEXT,status TEXT,type TEXT DEFAULT CAMPAIGN,capCount INTEGER DEFAULT 0, lastAlertTimestamp TEXT);",
            "CREATE TABLE follows (endUserID TEXT, mallID TEXT, merchantID TEXT, outletID TEXT, version TEXT);",
            "CREATE TABLE locations (id INTEGER NOT NULL PRIMARY KEY,name TEXT,description TEXT,images TEXT,status DOUBLE,address DOUBLE,contact INTEGER,coordinates TEXT,additionalInfo TEXT,socialMedia TEXT,logo text,tags INTEGER,shareLink INTEGER,custom1 INTEGER,custom2 INTEGER,custom3 INTEGER,custom4 INTEGER);",
            "CREATE TABLE merchants (id TEXT NOT NULL PRIMARY KEY,name TEXT,code TEXT,email TEXT,website TEXT,description TEXT,images TEXT,lifestyleImages TEXT,categoryIds TEXT,brandType TEXT,status TEXT,contacts text,address TEXT,tags text,shareLink text,custom3 text,custom4 text);",
            "CREATE TABLE \"metadata\" (\"id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , \"feature\" TEXT NOT NULL , \"name\" TEXT NOT NULL , \"value\" TEXT NOT NULL );",
            "CREATE TABLE organisers (id integer NOT NULL PRIMARY KEY UNIQUE,name TEXT,description TEXT,images TEXT,status TEXT,address TEXT,custom1 TEXT,custom2 TEXT);",
            "CREATE TABLE outlets (id TEXT NOT NULL PRIMARY KEY,name TEXT,code TEXT,operationHours TEXT,address TEXT,contact TEXT,locationId TEXT,merchantId TEXT,categoryIds TEXT,status TEXT,mapId TEXT,tags TEXT,custom3 TEXT,custom4 TEXT);",
            "CREATE TABLE profile (entity TEXT NOT NULL PRIMARY KEY UNIQUE,value);",
            "CREATE TABLE provinces (id integer NOT NULL PRIMARY KEY UNIQUE,name TEXT,parentid TEXT,countryid TEXT);",
            "CREATE TABLE states (id integer NOT NULL PRIMARY KEY UNIQUE,name TEXT,parentid TEXT,countryid TEXT);",
            "CREATE TABLE synchronization (entity TEXT NOT NULL PRIMARY KEY UNIQUE,value TEXT);",
            "CREATE TABLE venues (id integer NOT NULL PRIMARY KEY UNIQUE,name TEXT,description TEXT,images TEXT,status TEXT,address TEXT,custom1 TEXT,custom2 TEXT);",
            "CREATE TABLE [wallet_transactions] (id INTEGER PRIMARY KEY,dateCreated LONG LONG,amount double,description text,balance double,currency text,currencyId INTEGER, lastSyncTime LONG LONG);"
    };

    SDatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
        this.mContext = context;

        SQLiteDatabase db = null;
        try {
            // The first open is where the helper decides between onCreate (user_version 0),
            // onUpgrade (stored version lower than VERSION) or neither, and it then calls onOpen.
            db = getReadableDatabase();
            if (db != null) {
                db.close();
                // SQLiteDatabase.close() bypasses this class's close override, so the increment
                // made by onOpen is undone here by hand.
                mOpenConnections--;
            }
            DATABASE_FILE = context.getDatabasePath(DATABASE_NAME);
            // The copy runs only after the connection opened above has been closed, so the file is
            // not written while the helper still holds it open.
            if (mInvalidDatabaseFile) {
                Log.d(TAG, "copy database");
                copyDatabase();
            }
            // doUpgrade opens a fresh connection through getWritableDatabase. By now the helper
            // has already stored the new version, so that open does not call onUpgrade again.
            if (mIsUpgraded) {
                doUpgrade();
            }
        } catch (SQLiteException e) {

        } finally {
            // A second guard for the case where the open succeeded but a later step threw before
            // the explicit close.
            if (db != null) {
                if (db.isOpen()) {
                    db.close();
                }
            }
        }

    }


    /**
     * Called by the helper for a file with user_version 0. If any CREATE fails,
     * setTransactionSuccessful is skipped and endTransaction rolls back every table, but the file
     * is still flagged for replacement.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate");
        try {
            db.beginTransaction();
            for (String query : CREATE_TABLES) {
                db.execSQL(query);
            }
            db.setTransactionSuccessful();

        } catch (Exception e) {

            e.printStackTrace();
            Log.wtf(TAG, "onCreate db exception");
        } finally {
            db.endTransaction();
        }
        // Makes the constructor overwrite this newly created file with the asset database. The
        // tables built above survive only when the asset cannot be opened (see copyDatabase).
        mInvalidDatabaseFile = true;
    }

    /**
     * Only records the versions. The ALTER statements run later in doUpgrade, after the
     * constructor has closed the connection this callback belongs to.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        this.mIsUpgraded = true;
        this.mNewVersion = newVersion;
        this.mOldVersion = oldVersion;

    }


    private void doUpgrade() {

        // The helper caches its connection, so later getReadableDatabase/getWritableDatabase calls
        // on this instance can return this same object.
        SQLiteDatabase database = this.getWritableDatabase();

        // One transaction per statement rather than one for all: an error on one ALTER cannot roll
        // back the others.
        for (String sql : DP_UPDATES_SQLS) {

            try {
                database.beginTransaction();
                database.execSQL(sql);
                database.setTransactionSuccessful();
            } catch (Exception e) {

                e.printStackTrace();
                Log.d(TAG, "onCreate db exception");
            } finally {
                database.endTransaction();
            }
        }

        // Example: a stored user_version of 8 opened with VERSION 9 gives old 8 and new 9, so the
        // user is signed out. A later move from 9 to 10 would not match and would skip the
        // sign-out.
        if (mNewVersion == 9 && mOldVersion < mNewVersion) { //signout
            SClientManager.getInstance().signOut(mContext);
        }

        Log.d(TAG, "doUpgrade complete");
    }

    /**
     * Runs for every connection the helper opens, including the ones after an upgrade. Foreign key
     * enforcement is turned on only when the connection is not read-only.
     */
    @Override
    public synchronized void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        mOpenConnections++;
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
        Log.d(TAG, "onOpen");
    }


    /**
     * Reference-counted close. With a count of 2, the first call lowers it to 1 and leaves the
     * connection open; the second reaches 0 and lets the helper close it.
     */
    @Override
    public synchronized void close() {


        mOpenConnections--;

        if (mOpenConnections == 0) {
            super.close();
        }

    }

    /**
     * Overwrites DATABASE_FILE byte for byte with the asset that has the same name as the
     * database.
     */
    private void copyDatabase() {

        InputStream input = null;
        OutputStream output = null;
        boolean copied = false;
        try {
            AssetManager assetManager = mContext.getResources().getAssets();
            input = assetManager.open(DATABASE_NAME);
            output = new FileOutputStream(DATABASE_FILE);
            // Copies in 1024-byte chunks. On an IOException the file is deleted below and left
            // unstamped.
            byte[] buffer = new byte[1024];

            int length;
            while ((length = input.read(buffer)) != -1) {
                output.write(buffer, 0, length);
            }
            // Set only when read() has reached end of stream, so it also stays false if close was
            // never reached because of an IOException.
            copied = true;

        } catch (IOException e) {
            Log.d(TAG, "Error copying database");
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {

                }
            }

            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {

                }
            }
        }

        // A non-null output means the destination was opened and possibly truncated, so the
        // partial file is removed. When the asset itself cannot be opened, output stays null, the
        // schema from onCreate is kept and execution goes on to stamp the version.
        if (!copied && output != null) {
            DATABASE_FILE.delete();
            return;
        }

        // Runs only after a complete copy. It stamps user_version with VERSION so the next open
        // through the helper calls neither onCreate nor onUpgrade for the copied file.
        setDatabaseVersion();
        // Clears the flag that onCreate set, so the constructor's decision is recorded as handled.
        mInvalidDatabaseFile = false;

    }

    private void setDatabaseVersion() {
        SQLiteDatabase database = null;

        try {
            database = SQLiteDatabase.openDatabase(DATABASE_FILE.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
            database.execSQL("PRAGMA user_version = " + VERSION);
        } catch (SQLiteException e) {

        } finally {
            if (database != null && database.isOpen()) {
                database.close();
            }
        }

    }

    /**
     * Returns only outlets whose status equals the string form of OutletStatus.ACTIVE. The result
     * holds the same objects both in id-keyed form and in row order, as built by getObjects.
     */
    protected SObjectArray<SOutlet> getAllOutlets() {

        final String active = "WHERE status = '" + SOutlet.OutletStatus.ACTIVE + "'";
        SObjectArray<SOutlet> array = (SObjectArray<SOutlet>) this.getAllObjects(DbTable.OUTLET, active);
        return array;
    }

    protected SObjectArray<SMerchant> getAllMerchants() {

        final String active = "WHERE status = '" + SMerchant.MerchantStatus.ACTIVE + "'";
        // The ORDER BY clause is appended directly after the closing quote of the status literal,
        // so arrayList comes back sorted by name.
        SObjectArray<SMerchant> array = (SObjectArray<SMerchant>) this.getAllObjects(DbTable.MERCHANT, active + "ORDER BY name");
        return array;
    }

    /**
     * Active featured entries only, with no filter on type, capCount or alert date.
     */
    protected SObjectArray<SFeaturedCampaign> getAllFeaturedCampaigns() {
        final String active = "WHERE status = '" + SFeaturedCampaign.FeaturedStatus.ACTIVE + "'";

        SObjectArray<SFeaturedCampaign> array = (SObjectArray<SFeaturedCampaign>) this.getAllObjects(DbTable.FEATURED_CAMPAIGN, active);
        return array;
    }

    protected SObjectArray<SCampaign> getAllCampaigns() {

        final String active = "WHERE status = '" + SCampaign.CampaignStatus.ACTIVE + "'";
        SObjectArray<SCampaign> array = (SObjectArray<SCampaign>) this.getAllObjects(DbTable.CAMPAIGN, active);
        return array;

    }

    /**
     * A null type falls back to every active campaign. Otherwise both filters use enum name(),
     * e.g. "WHERE status = 'ACTIVE' and type = '<type name>'".
     */
    protected SObjectArray<SCampaign> getAllCampaigns(SCampaign.Type campaignType) {


        SObjectArray<SCampaign> result;

        if (campaignType == null) {
            result = getAllCampaigns();
        } else {

            String active = String.format("WHERE status = '%s' and type = '%s'", SCampaign.CampaignStatus.ACTIVE.name(), campaignType.name());

            result = (SObjectArray<SCampaign>) this.getAllObjects(DbTable.CAMPAIGN, active);
        }


        return result;
    }

    /**
     * Events are filtered on LIVE rather than an ACTIVE status.
     */
    protected SObjectArray<SEvent> getAllEvents() {
        final String active = "WHERE status = '" + SEvent.EventStatus.LIVE + "'";
        SObjectArray<SEvent> array = (SObjectArray<SEvent>) this.getAllObjects(DbTable.EVENT, active);
        return array;
    }

    protected SObjectArray<SLocation> getAllLocations() {

        final String active = "WHERE status = '" + SLocation.LocationStatus.ACTIVE + "'";
        SObjectArray<SLocation> array = (SObjectArray<SLocation>) this.getAllObjects(DbTable.LOCATION, active);
        return array;
    }

    protected SObjectArray<SCategory> getAllCategories() {
        final String active = "WHERE status = '" + SCategory.CategoryStatus.ACTIVE + "'";
        SObjectArray<SCategory> array = (SObjectArray<SCategory>) this.getAllObjects(DbTable.CATEGORY, active);
        return array;

    }

    /**
     * No WHERE clause: every coupon row is returned, whatever its status.
     */
    protected SObjectArray<SCoupon> getAllCoupons() {
        SObjectArray<SCoupon> array = (SObjectArray<SCoupon>) this.getAllObjects(DbTable.COUPON);
        return array;

    }


    /**
     * Only campaign and featured rows with a non-null, non-zero id qualify; anything else returns
     * -1. Example: a stored capCount of 2 is written back as 3, together with today's date in
     * yyyy-MM-dd form, and the method returns 1, the number of rows updated.
     */
    protected int incrementCapCount(DbTable table, Integer id) {

        int i = -1;
        if (table != null
                && (table == DbTable.FEATURED_CAMPAIGN || table == DbTable.CAMPAIGN)
                && id != null && id != 0) {
            Integer capCount = getCapCount(table, id);
            // getCapCount returns 0, not -1, for a missing row or a failed query, so this branch
            // still runs. The update then matches no row and the method returns 0.
            if (capCount != -1) {
                capCount = capCount + 1;

                try {

                    String lastAlertTimestamp = Utility.getDateAsString(new Date(), "yyyy-MM-dd");
                    ContentValues cv = new ContentValues();
                    cv.put("capCount", capCount);
                    cv.put("lastAlertTimestamp", lastAlertTimestamp);
                    String where = "id=?";
                    String whereArgs[] = {String.valueOf(id)};
                    i = getWritableDatabase().update(tableNameFor(table), cv, where, whereArgs);
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        }

        return i;
    }

    /**
     * Returns 0 when the arguments are rejected, when the query fails, and when no row matches. In
     * that last case moveToFirst leaves the cursor before the first row, getInt throws, and the
     * catch keeps result at 0.
     */
    protected int getCapCount(DbTable table, Integer id) {

        int result = 0;
        if (table != null && (table == DbTable.FEATURED_CAMPAIGN || table == DbTable.CAMPAIGN) && id != null && id != 0) {

            Cursor cursor = null;
            try {

                String sql = String.format("SELECT capCount from '%s' WHERE id = ?", tableNameFor(table));

                cursor = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(id)});
                cursor.moveToFirst();
                result = cursor.getInt(0);
            } catch (Exception e) {

                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }

        return result;

    }

    /*Returns true when the condition was appended*/
    private boolean appendSqlCondition(StringBuilder stringBuilder, Boolean firstOperator, String condition2) {
        // Whether WHERE or "and" is prefixed depends only on whether the builder is still empty.
        // Example: "status = 'ACTIVE' " then "capCount < '3' " builds "WHERE status = 'ACTIVE'
        // and capCount < '3'  ". A null condition adds nothing and returns false.
        boolean appended = false;
        if (condition2 != null) {
            appended = true;
            if (stringBuilder.length() == 0) {
                //first
                stringBuilder.append(String.format("WHERE %s ", condition2));
            } else {
                //not the first
                stringBuilder.append(String.format("and %s ", condition2));
            }

        }
        return appended;
    }

    /**
     * Each non-null argument adds one condition, joined with AND, and a null argument means no
     * filter on that column. With every argument null the where string is empty and every campaign
     * row is returned.
     */
    protected SObjectArray<SCampaign> getCampaignsWith(SCampaign.CampaignStatus status, SCampaign.Type type, SCampaign.SubType subType, Integer merchantId, Integer lessThenCapCount, Boolean lastAlertShownToday, Boolean couponsAvaliable) {


        StringBuilder stringBuilder = new StringBuilder("");
        Boolean isFirstOperator = true;


        if (status != null) {

            String condition1 = String.format("status = '%s' ", status.name());

            isFirstOperator = !appendSqlCondition(stringBuilder, isFirstOperator, condition1);

        }

        if (type != null) {

            String condition1 = String.format("type = '%s' ", type.name());

            isFirstOperator = !appendSqlCondition(stringBuilder, isFirstOperator, condition1);

        }

        if (subType != null) {

            String condition1 = String.format("subType = '%s' ", subType.name());

            isFirstOperator = !appendSqlCondition(stringBuilder, isFirstOperator, condition1);

        }

        if (merchantId != null) {

            String condition1 = String.format("merchantId = '%d' ", merchantId);

            isFirstOperator = !appendSqlCondition(stringBuilder, isFirstOperator, condition1);

        }

        if (lessThenCapCount != null) {

            // The number is written inside quotes. capCount has INTEGER affinity, so SQLite
            // converts '3' to 3 before comparing.
            String condition1 = String.format("capCount < '%d' ", lessThenCapCount);

            isFirstOperator = !appendSqlCondition(stringBuilder, isFirstOperator, condition1);

        }
        // The date is compared with lastAlertTimestamp as written by incrementCapCount, in the
        // same yyyy-MM-dd form. The "not today" branch tests IS NULL explicitly, because "!="
        // alone is never true for a NULL value, and campaigns never alerted would otherwise be
        // left out.
        if (lastAlertShownToday != null) {


            String todatDateStr = Utility.getDateAsString(new Date(), "yyyy-MM-dd");
            String condition1 = null;

            if (lastAlertShownToday) {
                //today
                condition1 = String.format("lastAlertTimestamp = '%s' ", todatDateStr);
            } else {
                //not today
                condition1 = String.format("(lastAlertTimestamp IS NULL or lastAlertTimestamp != '%s')", todatDateStr);

            }
            isFirstOperator = !appendSqlCondition(stringBuilder, isFirstOperator, String.format(condition1));

        }
        // Both null and false mean no filter on couponsAvailable; only true adds "couponsAvailable
        // > 0".
        if (couponsAvaliable != null && couponsAvaliable) {


            String condition1 = String.format("(couponsAvailable > 0)");
            isFirstOperator = !appendSqlCondition(stringBuilder, isFirstOperator, condition1);

        }


        String where = stringBuilder.toString();
        SObjectArray<SCampaign> array = (SObjectArray<SCampaign>) getAllObjects(DbTable.CAMPAIGN, where);
        return array;
    }


    /**
     * Same building scheme as getCampaignsWith. Here lastAlertShownToday is a primitive, so the
     * date condition is always added and the result is never unfiltered by alert date.
     */
    protected SObjectArray<SFeaturedCampaign> getFeaturedCampaignsWith(SFeaturedCampaign.FeaturedStatus status, SCampaign.Type type, Integer lessThenCapCount, boolean lastAlertShownToday) {

        StringBuilder stringBuilder = new StringBuilder("");
        Boolean isFirstOperator = true;


        if (status != null) {

            String condition1 = String.format("status = '%s' ", status.name());

            isFirstOperator = !appendSqlCondition(stringBuilder, isFirstOperator, condition1);

        }

        if (type != null) {

            String condition1 = String.format("type = '%s' ", type.name());

            isFirstOperator = !appendSqlCondition(stringBuilder, isFirstOperator, condition1);

        }


        if (lessThenCapCount != null) {

            String condition1 = String.format("capCount < '%d' ", lessThenCapCount);

            isFirstOperator = !appendSqlCondition(stringBuilder, isFirstOperator, condition1);

        }




        // Uses the same date format that incrementCapCount writes, so equality against today's
        // string works.
        String todatDateStr = Utility.getDateAsString(new Date(), "yyyy-MM-dd");
        String condition1 = null;
        if (lastAlertShownToday) {
            //today
            condition1 = String.format("lastAlertTimestamp = '%s' ", todatDateStr);
        } else {
            //not today
            condition1 = String.format("(lastAlertTimestamp IS NULL or lastAlertTimestamp != '%s')", todatDateStr);

        }
        isFirstOperator = !appendSqlCondition(stringBuilder, isFirstOperator, String.format(condition1));


        String where = stringBuilder.toString();
        SObjectArray<SFeaturedCampaign> array = (SObjectArray<SFeaturedCampaign>) getAllObjects(DbTable.FEATURED_CAMPAIGN, where);
        return array;
    }

    /**
     * Reads the single profile row keyed 'user' and parses its JSON. Returns null when there is no
     * row, and also when the query or SUser.userFromJson throws.
     */
    protected SUser getUser() {
        SUser user = null;

        Cursor cursor = null;
        try {
            String sql = "SELECT value from profile where entity='user'";
            cursor = getReadableDatabase().rawQuery(sql, null);
            boolean hasResult = cursor.moveToFirst();

            if (hasResult) {

                String jsonString = cursor.getString(0);

                // After deleteUser the row still exists with a single space as value. What that
                // yields depends on SUser.userFromJson, and any exception it throws ends in null.
                user = SUser.userFromJson(jsonString);
            }


        } catch (Exception e) {

        } finally {
            if (cursor != null)
                cursor.close();
        }

        return user;
    }

    /**
     * entity is the primary key of profile, so INSERT OR REPLACE keeps at most one 'user' row. The
     * JSON is bound as a parameter. A null user throws inside the try, and the exception is only
     * printed.
     */
    protected void updateUser(SUser user) {
        try {

            String sql = "INSERT or replace INTO profile (entity , value   )VALUES( 'user',?)";

            Log.d(TAG, "SQL = " + sql);
            getWritableDatabase().execSQL(sql, new Object[]{user.getJsonString()});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blanks the value instead of deleting the row. With no 'user' row, nothing changes.
     */
    protected void deleteUser() {
        try {

            String sql = "UPDATE profile set value=' ' where entity='user'";
            Log.d(TAG, "SQL = " + sql);
            getWritableDatabase().execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected long insertOrReplaceOutlet(SOutlet outlet) {

        return insertOrReplaceObject(outlet);
    }

    /**
     * Each table gets its own terminal status: EXPIRED for featured, ENDED for campaigns and
     * events, INACTIVE for outlets, locations and categories, SUSPENDED for merchants. Any other
     * table is only logged; sql stays null and nothing runs.
     */
    protected void setExpired(DbTable table, Integer[] ids) {
        String sql = null;
        switch (table) {
            case FEATURED_CAMPAIGN:

                sql = getUpdateStatusSQLFor(table, SFeaturedCampaign.FeaturedStatus.EXPIRED.name(), Utility.getCommaSepratedString(ids));
                break;

            case CAMPAIGN:
                sql = getUpdateStatusSQLFor(table, SCampaign.CampaignStatus.ENDED.name(), Utility.getCommaSepratedString(ids));
                break;
            case EVENT:
                sql = getUpdateStatusSQLFor(table, SEvent.EventStatus.ENDED.name(), Utility.getCommaSepratedString(ids));
                break;
            case OUTLET:
                sql = getUpdateStatusSQLFor(table, SOutlet.OutletStatus.INACTIVE.name(), Utility.getCommaSepratedString(ids));
                break;
            case LOCATION:
                sql = getUpdateStatusSQLFor(table, SLocation.LocationStatus.INACTIVE.name(), Utility.getCommaSepratedString(ids));
                break;
            case MERCHANT:
                sql = getUpdateStatusSQLFor(table, SMerchant.MerchantStatus.SUSPENDED.name(), Utility.getCommaSepratedString(ids));
                break;
            case CATEGORY:
                sql = getUpdateStatusSQLFor(table, SCategory.CategoryStatus.INACTIVE.name(), Utility.getCommaSepratedString(ids));
                break;
            default:
                Log.wtf(TAG, "update setExpired for this table = " + table.name());
                break;
        }

        if (sql != null) {
            try {
                getWritableDatabase().execSQL(sql);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /*Generic selection and sql building methods*/

    protected SObject getObjectById(DbTable table, Integer objectId) {

        // Example: OUTLET with id 5 gives "SELECT * from outlets WHERE id = 5". A null id gives
        // "id = null", which matches no row, so the result is null.
        String sql = selectByIdSqlFor(table, objectId);
        SObject object = getObject(classFor(table), sql);


        return object;
    }

    /**
     * Builds an object from the first row only. Returns null when there is no row, when the class
     * lacks a public Cursor constructor, or when the query throws.
     */
    private SObject getObject(Class<? extends SObject> clazz, String sql) {
        SObject object = null;
        Cursor cursor = null;
        try {
            Log.d(TAG, "SQL = " + sql);
            cursor = getReadableDatabase().rawQuery(sql, null);
            if (cursor.moveToFirst()) {

                Constructor ctor = clazz.getConstructor(Cursor.class);
                object = (SObject) ctor.newInstance(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            if (cursor != null)
                cursor.close();
        }

        return object;
    }

    private SObjectArray<?> getAllObjects(DbTable table) {

        return getObjects(classFor(table), selectAllSqlFor(table));
    }

    /**
     * The where text is appended after a space, and callers pass text that starts with WHERE. An
     * empty string, as getCampaignsWith builds with no filters, leaves "SELECT * from campaigns "
     * and selects everything.
     */
    protected SObjectArray<?> getAllObjects(DbTable table, String where) {
        if (where == null) {
            return getObjects(classFor(table), selectAllSqlFor(table));
        } else {
            return getObjects(classFor(table), selectAllSqlFor(table) + " " + where);
        }


    }

    /**
     * Fills two views of the same objects: list is keyed by getId and arrayList keeps row order.
     * If the constructor lookup fails, ctor stays null, each row fails inside the inner catch, and
     * an empty array is returned.
     */
    protected SObjectArray<?> getObjects(Class<? extends SObject> clazz, String sql) {

        SObjectArray objectArray = new SObjectArray(new SparseArray(), new ArrayList());
        Constructor ctor = null;
        try {
            ctor = clazz.getConstructor(Cursor.class);
        } catch (Exception e) {

            e.printStackTrace();
        }

        Cursor cursor = null;
        try {

            cursor = getReadableDatabase().rawQuery(sql, null);
            Log.d(TAG, "SQL = " + sql);
            // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop body never
            // runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                SObject object = null;
                try {

                    object = (SObject) ctor.newInstance(cursor);
                } catch (Exception e) {

                    e.printStackTrace();
                }
                if (object != null) {
                    // A second row with the same id replaces the first in list, while arrayList
                    // keeps both.
                    objectArray.list.put(object.getId(), object);
                    objectArray.arrayList.add(object);
                }

                cursor.moveToNext();
            }
        } catch (Exception e) {
            /*Error in sql*/
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return objectArray;
    }

    /**
     * Like getObjects, but it returns only a row-ordered list, with no id map, so duplicate ids
     * are all kept. The constructor is looked up again for each row.
     */
    protected ArrayList<? extends SObject> getObjectsArray(Class<? extends SObject> clazz, String sql) {

        ArrayList array = new ArrayList();

        Cursor cursor = null;
        try {

            cursor = getReadableDatabase().rawQuery(sql, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                SObject object = null;
                try {
                    Constructor ctor = clazz.getConstructor(Cursor.class);
                    object = (SObject) ctor.newInstance(cursor);
                } catch (Exception e) {

                    e.printStackTrace();
                }
                if (object != null) {
                    array.add(object);
                }

                cursor.moveToNext();
            }
        } catch (Exception e) {
            /*Error in sql*/
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return array;
    }

    /**
     * A ContentValues with one entry or none is treated as nothing to write and returns -1. Other
     * tables use REPLACE and return the new row id. On a conflict, REPLACE deletes the old row and
     * inserts a new one.
     */
    protected long insertOrReplaceObject(SObject object) {

        long result = -1;


        try {

            ContentValues cv = object.getContentValues();


            if (cv.size() <= 1) {
                result = -1;
            } else if (object.getClass() == SCampaign.class
                    || object.getClass() == SFeaturedCampaign.class) {
                //insert ignoring conflicts, existing rows are updated below
                result = getWritableDatabase().insertWithOnConflict(tableNameFor(object.getTable()), null, cv, SQLiteDatabase.CONFLICT_IGNORE);

                // Campaign and featured rows are inserted with IGNORE, and -1 signals the
                // conflict. The fallback update keeps any stored column that cv leaves out, but it
                // returns a row count, so success here shows up as 1 rather than a row id.
                if (result == -1) {
                    Log.d(TAG, "campaing or featured campaign insert conflict now trying update");
                    //there was conflict in insertion now we try to update val
                    result = updateObject(object);
                }

            } else {
                result = getWritableDatabase().insertWithOnConflict(tableNameFor(object.getTable()), null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * All inserts share the helper's single connection, so they run inside this one transaction.
     * Each insertOrReplaceObject call catches its own errors, so a failed object only turns the
     * result false and the others are still committed. An empty list returns true.
     */
    protected boolean insertOrReplaceObject(ArrayList<? extends SObject> array) {

        boolean isInserted = true;

        SQLiteDatabase database = getWritableDatabase();
        try {
            database.beginTransaction();
            for (SObject object : array) {

                isInserted &= insertOrReplaceObject(object) != -1;
            }

            database.setTransactionSuccessful();
        } catch (Exception e) {

            isInserted = false;
        } finally {

            database.endTransaction();
        }


        return isInserted;
    }

    /**
     * Same as the list overload: one transaction, per-object failures are only reported through
     * the result, and an empty array returns true.
     */
    protected boolean insertOrReplaceObject(SObject[] objectArray) {

        boolean success = true;

        SQLiteDatabase database = getWritableDatabase();

        try {
            database.beginTransaction();
            for (SObject object : objectArray) {
                success &= insertOrReplaceObject(object) != -1;
            }

            database.setTransactionSuccessful();
        } catch (Exception e) {

            success = false;
        } finally {

            database.endTransaction();
        }


        return success;


    }

    /**
     * Matches on id alone. Returns the number of changed rows: 0 when no row has that id, -1 when
     * building or running the update throws.
     */
    protected long updateObject(SObject object) {
        long rows = -1;

        try {

            ContentValues cv = object.getContentValues();
            String where = "id=?";
            String whereArgs[] = {String.valueOf(object.getId())};
            rows = getWritableDatabase().update(tableNameFor(object.getTable()), cv, where, whereArgs);
        } catch (Exception e) {

        }


        return rows;
    }

    protected void deleteAll(DbTable table) {

        try {
            // This string is only logged; the rows are removed by the delete call with a null
            // where clause, which clears the whole table.
            String sql = "DELETE from " + tableNameFor(table);
            getWritableDatabase().delete(tableNameFor(table), null, null);

            Log.d(TAG, "SQL = " + sql);

        } catch (Exception e) {
        }
    }

    /**
     * Reads a key/value pair from the synchronization table. A missing key leaves the cursor
     * before the first row, getString throws, and null is returned.
     */
    protected String getConfigration(String serviceKey) {
        String configration = null;

        Cursor cursor = null;
        try {

            String sql = "SELECT value from synchronization WHERE entity = ?";
            cursor = getReadableDatabase().rawQuery(sql, new String[]{serviceKey});
            cursor.moveToFirst();
            configration = cursor.getString(0);
        } catch (Exception e) {

        } finally {
            if (cursor != null)
                cursor.close();
        }

        return configration;
    }

    protected boolean updateConfigration(String serviceKey, String serivceValue) {

        boolean success = false;
        try {

            // Storing "" for null means a later getConfigration returns "" rather than null, which
            // sets the key apart from one never written.
            serivceValue = serivceValue == null ? "" : serivceValue;

            String sql = "INSERT or replace INTO synchronization (entity , value   )VALUES( ?,?)";

            Log.d(TAG, "SQL = " + sql);
            getWritableDatabase().execSQL(sql, new Object[]{serviceKey, serivceValue});
            success = true;

        } catch (Exception e) {

            e.printStackTrace();
        }

        return success;
    }

    /**
     * ORGANISER and VENUE have tables here but no class in classFor. An enum value missing from
     * this switch yields null, which string concatenation turns into the text "null" in the built
     * SQL.
     */
    protected String tableNameFor(DbTable table) {

        String tableName = null;
        switch (table) {
            case FEATURED_CAMPAIGN:
                tableName = "featured";
                break;
            case CAMPAIGN:
                tableName = "campaigns";
                break;
            case EVENT:
                tableName = "events";
                break;
            case OUTLET:
                tableName = "outlets";
                break;
            case LOCATION:
                tableName = "locations";
                break;
            case MERCHANT:
                tableName = "merchants";
                break;
            case CATEGORY:
                tableName = "categories";
                break;
            case COUPON:
                tableName = "coupons";
                break;
            case PROVINCE:
                tableName = "provinces";
                break;
            case CITY:
                tableName = "cities";
                break;
            case ORGANISER:
                tableName = "organisers";
                break;
            case VENUE:
                tableName = "venues";
                break;
            case STATE:
                tableName = "states";
                break;
            case COUNTRY:
                tableName = "countries";
                break;

            case WALLET_TRANSACTION:
                tableName = "wallet_transactions";
                break;
            default:
                Log.wtf(TAG, "table name is missing for DbTable." + table.name());
                break;

        }


        return tableName;
    }

    /**
     * ORGANISER and VENUE get null here, so generic reads through getObjects find no constructor
     * and return no objects for them.
     */
    protected Class<? extends SObject> classFor(DbTable table) {

        Class clazz = null;
        switch (table) {
            case FEATURED_CAMPAIGN:
                clazz = SFeaturedCampaign.class;
                break;
            case CAMPAIGN:
                clazz = SCampaign.class;
                break;
            case EVENT:
                clazz = SEvent.class;
                break;
            case OUTLET:
                clazz = SOutlet.class;
                break;
            case LOCATION:
                clazz = SLocation.class;
                break;
            case MERCHANT:
                clazz = SMerchant.class;
                break;
            case CATEGORY:
                clazz = SCategory.class;
                break;
            case COUPON:
                clazz = SCoupon.class;
                break;
            case PROVINCE:
                clazz = SProvince.class;
                break;
            case CITY:
                clazz = SCity.class;
                break;
            case STATE:
                clazz = SState.class;
                break;
            case COUNTRY:
                clazz = SCountry.class;
                break;
            case WALLET_TRANSACTION:
                clazz = SWalletTransaction.class;
                break;
            default:
                Log.wtf(TAG, "missing classFor DbTable." + table.name());
                break;

        }


        return clazz;
    }

    protected String selectAllSqlFor(DbTable table) {

        String sql = "SELECT * from " + tableNameFor(table);
        return sql;
    }

    protected String selectSqlFor(DbTable table, String where) {
        String sql = null;

        // A null where behaves exactly like selectAllSqlFor; otherwise the clause is appended
        // after a space.
        if (where == null)
            sql = selectAllSqlFor(table);
        else
            sql = "SELECT * from " + tableNameFor(table) + " " + where;

        return sql;

    }

    protected String selectByIdSqlFor(DbTable table, Integer ids) {
        // Despite the plural name, this takes a single id, which is placed unquoted into the SQL.
        String sql = "SELECT * from " + tableNameFor(table) + " WHERE id = " + ids;
        return sql;
    }

    /*
    Returns the ids joined by commas, or null on failure.
     */
    public static String getCommaSepratedString(Integer[] ids) {

        String idsStr = null;

        try {

            // A null array makes Arrays.asList throw, and the catch returns null. An empty array
            // yields "" rather than null.
            ArrayList<Integer> array = new ArrayList<>(Arrays.asList(ids));
            idsStr = getCommaSepratedString(array);
        } catch (Exception e) {

        }

        return idsStr;
    }

    static String getCommaSepratedString(ArrayList<Integer> ids) {

        String idsStr = null;

        try {

            // Strips the brackets from ArrayList.toString. Example: [3, 8] becomes "3, 8". A null
            // element appears as the text "null", and a null list throws inside the try, so null
            // is returned.
            idsStr = ids.toString().replace("[", "").replace("]", "");
        } catch (Exception e) {

        }

        return idsStr;
    }

    protected String selectByIdsSqlFor(DbTable table, Integer[] ids) {

        // Returns null only when joining fails, e.g. for a null array. Example: OUTLET with {3, 8}
        // gives "SELECT * from outlets WHERE id in (3, 8)".
        String idS = getCommaSepratedString(ids);

        if (idS == null) {
            return null;
        }
        String sql = "SELECT * from " + tableNameFor(table) + " WHERE id in (" + idS + ")";

        return sql;
    }

    protected String selectByIdsSqlFor(DbTable table, ArrayList<Integer> ids) {

        String idS = getCommaSepratedString(ids);

        if (idS == null) {
            return null;
        }
        String sql = "SELECT * from " + tableNameFor(table) + " WHERE id in (" + idS + ")";

        return sql;
    }

    protected String getUpdateStatusSQLFor(DbTable table, String status, String commaSepratedIds) {

        // Example: CAMPAIGN, "ENDED" and "4, 7" give "UPDATE campaigns set status ='ENDED' where
        // id in (4, 7)".
        String sql = "UPDATE " + tableNameFor(table) + " set status ='" + status + "' where id in (" + commaSepratedIds + ")";
        return sql;
    }


    public boolean exportDb(Context c, String outFilePath) {
        boolean res = false;

        // Copies whatever is on disk at DATABASE_FILE, so a constructor must have set that path
        // first. Returns the result of Utility.copyFile.
        res = Utility.copyFile(DATABASE_FILE.getPath(), outFilePath);


        return res;
    }
}
