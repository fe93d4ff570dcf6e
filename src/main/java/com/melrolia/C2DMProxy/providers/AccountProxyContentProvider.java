/*
 * Exposes four small SQLite tables through a ContentProvider that supports only reading each
 * table's newest row and updating rows. onCreate registers one URI path per table name under
 * AUTHORITY and opens the database. On first run this makes MyDBHelper create each table with one
 * seeded row. query and update map the URI to a table through the shared static UriMatcher. query
 * returns a cursor over the row with the highest _ID, while update passes the caller's selection
 * straight to SQLite and then notifies observers of that URI. getType, insert and delete throw, so
 * rows are added only by the helper.
 */
package com.melrolia.C2DMProxy.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.melrolia.C2DMProxy.R;
import com.melrolia.C2DMProxy.Util.LogTool;
import com.melrolia.C2DMProxy.WebAPI.HttpConst;

public class AccountProxyContentProvider extends ContentProvider {

    // AUTHORITY is equivalent to the <provider> android:authorities
    public static final String AUTHORITY ="com.hmdglobal.appstore.lite.AccountProxy.providers.AccountProxyContentProvider";
    /**
     * Database name
     */
    public static final String _DB_NAME = "AccountProxyContentProvider.db";
    /**
     * Database version
     */
    public static final int _DB_VERSION = 6;
    public static final String _DB_TABLE_Connected_SERVICE_STATUS = "ConnectedServiceStatus";
    public static final String _DB_TABLE_WEB_API_DOMAIN = "WebAPIDomainTable";
    public static final String _DB_TABLE_TERMS_READ_STATUS = "TermsReadStatus";
    public static final String _DB_TABLE_USER_PROFILE = "AccountProxy_table_user_profile";
    /**
     * Column names for the user profile table; onCreate creates all of them as TEXT.
     */
    public static final String _DB_TABLE_USER_PROFILE_COLUMN_NAME = "PROFILE_NAME";
    public static final String _DB_TABLE_USER_PROFILE_COLUMN_PICTURE_URL = "PROFILE_PICTURE_URL";
    public static final String _DB_TABLE_USER_PROFILE_COLUMN_SEXUAL = "PROFILE_SEXUAL";
    public static final String _DB_TABLE_USER_PROFILE_COLUMN_BIRTHDAY = "PROFILE_BIRTHDAY";
    public static final String _DB_TABLE_USER_PROFILE_COLUMN_EMAIL = "PROFILE_EMAIL";
    public static final String _DB_TABLE_USER_PROFILE_COLUMN_ADDRESS = "PROFILE_ADDRESS";
    public static final String _DB_TABLE_USER_PROFILE_COLUMN_PHONE = "PROFILE_PHONE";
    public static final String _DB_TABLE_USER_PROFILE_ACCOUNT_ID = "PROFILE_ACCOUNT_ID";
    public static final String _DB_TABLE_USER_PROFILE_COLUMN_HAS_QUESTION = "PROFILE_HAS_QUESTION";
    public static final String _DB_TABLE_USER_PROFILE_COLUMN_LOGIN_TIME = "PROFILE_LOGIN_TIME";

    public static final String  _DB_TABLE_USER_PROFILE_COLUMN_BACKUP_TIME = "PROFILE_BACKUP_TIME";
    private static final String TAG = "AccountProxyContentProvider";
    /**
     * These are the codes mUriMatcher returns. Codes 1 to 3 map to the web API domain, terms read
     * status and connected service status tables, as registered in onCreate.
     */
    private static final int URI_TYPE_TABLE1 = 1;
    private static final int URI_TYPE_TABLE2 = 2;
    private static final int URI_TYPE_TABLE3 = 3;
    private static final int URI_TYPE_TABLE_USER_PROFILE = 4;
    /**
     * The matcher is static, so it is shared by all provider instances in the process and rebuilt
     * on every onCreate.
     */
    private static UriMatcher mUriMatcher;

    /**
     * Assigned by the MyDBHelper constructor and read by MyDBHelper.onCreate to look up
     * config_SSO_enable.
     */
    private Context mContext = null;
    MyDBHelper mHelper = null;

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Registers the table URIs and opens (or creates) the database.
     */
    @Override
    public boolean onCreate() {
        LogTool.d(TAG, "ContentProvider onCreate");

        // With NO_MATCH as the root code, an unregistered path returns -1 and falls to the default
        // branch in query and update.
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(AUTHORITY, _DB_TABLE_WEB_API_DOMAIN, URI_TYPE_TABLE1);
        mUriMatcher.addURI(AUTHORITY, _DB_TABLE_TERMS_READ_STATUS, URI_TYPE_TABLE2);
        mUriMatcher.addURI(AUTHORITY, _DB_TABLE_Connected_SERVICE_STATUS, URI_TYPE_TABLE3);
        mUriMatcher.addURI(AUTHORITY, _DB_TABLE_USER_PROFILE, URI_TYPE_TABLE_USER_PROFILE);

        mHelper = new MyDBHelper(getContext());
        // Opening the database here makes the helper's create, upgrade or downgrade step run
        // during provider startup instead of on the first query.
        mHelper.getWritableDatabase();

        return true;
    }

    /**
     * Returns only the latest row of the matched table; projection, selection
     * and sort order are ignored.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor cursor;
        switch (mUriMatcher.match(uri)) {
            case URI_TYPE_TABLE1:
                // With ORDER BY _ID DESC LIMIT 1, if a table holds rows with _ID 1 and 2, only row
                // 2 is returned. No arguments are bound, so null is passed for them.
                cursor = mHelper.getWritableDatabase().rawQuery("SELECT * FROM " + _DB_TABLE_WEB_API_DOMAIN
                        + " ORDER BY _ID DESC LIMIT 1", null);
                // moveToFirst places the cursor on that row. On an empty table it returns false,
                // which is ignored, and the caller gets a cursor with zero rows.
                cursor.moveToFirst();
                break;
            case URI_TYPE_TABLE2:
                cursor = mHelper.getWritableDatabase().rawQuery("SELECT * FROM " + _DB_TABLE_TERMS_READ_STATUS
                        + " ORDER BY _ID DESC LIMIT 1", null);
                cursor.moveToFirst();
                break;
            case URI_TYPE_TABLE3:
                cursor = mHelper.getWritableDatabase().rawQuery("SELECT * FROM "
                        + _DB_TABLE_Connected_SERVICE_STATUS + " ORDER BY _ID DESC LIMIT 1",
                        null);
                cursor.moveToFirst();
                break;
            case URI_TYPE_TABLE_USER_PROFILE:
                cursor = mHelper.getWritableDatabase().rawQuery("SELECT * FROM "
                        + _DB_TABLE_USER_PROFILE + " ORDER BY _ID DESC LIMIT 1",
                        null);
                cursor.moveToFirst();
                break;
            default:
                // An unknown URI throws IllegalArgumentException here, whereas update throws
                // UnsupportedOperationException for the same case.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The -1 is never returned, because every unmatched URI throws before the return.
        int count = -1;
        // Selection and arguments go straight to SQLiteDatabase.update. A null selection updates
        // every row in the matched table.
        SQLiteDatabase db = mHelper.getWritableDatabase();
        switch (mUriMatcher.match(uri)) {
            case URI_TYPE_TABLE1:
                count = db.update(_DB_TABLE_WEB_API_DOMAIN, values, selection, selectionArgs);
                break;
            case URI_TYPE_TABLE2:
                count = db.update(_DB_TABLE_TERMS_READ_STATUS, values, selection, selectionArgs);
                break;
            case URI_TYPE_TABLE3:
                count = db.update(_DB_TABLE_Connected_SERVICE_STATUS, values, selection,
                        selectionArgs);
                break;
            case URI_TYPE_TABLE_USER_PROFILE:
                count = db.update(_DB_TABLE_USER_PROFILE, values, selection,
                        selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Cannot update URL: " + uri);
        }


        // Observers of the URI are notified even when no rows changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Creates each table with one default row; any version change drops and recreates them.
     */
    private class MyDBHelper extends SQLiteOpenHelper {
        /**
         * This is an inner, non-static class, so the constructor can write the provider's mContext
         * field.
         */
        public MyDBHelper(Context context) {
            super(context, _DB_NAME, null, _DB_VERSION);

            // mContext has to be set here, before getWritableDatabase triggers onCreate below,
            // which reads it.
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            LogTool.d(TAG, "MyDBHelper onCreate");


            // AUTOINCREMENT gives the seeded row _ID 1. query always reads the row with the
            // highest _ID, so any later row would take its place.
            db.execSQL("CREATE TABLE " + _DB_TABLE_WEB_API_DOMAIN + " ( _ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "WEB_API_DOMAIN TEXT" + ");");
            ContentValues contentValues = new ContentValues();
            // The seeded domain comes from HttpConst.getWebApiDomainDefault.
            contentValues.put("WEB_API_DOMAIN", HttpConst.getWebApiDomainDefault(getContext()));
            db.insert(_DB_TABLE_WEB_API_DOMAIN, null, contentValues);

            db.execSQL("CREATE TABLE " + _DB_TABLE_TERMS_READ_STATUS + " ( _ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "TERMS_READ_STATUS TEXT" + ");");
            contentValues = new ContentValues();
            db.insert(_DB_TABLE_TERMS_READ_STATUS, null, contentValues);

            db.execSQL("CREATE TABLE " + _DB_TABLE_Connected_SERVICE_STATUS + " ( _ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "CONNECTED_SERVICE_STATUS TEXT" + ");");
            contentValues = new ContentValues();
            // Stores the inverse of config_SSO_enable: if the resource is true the seeded status
            // is false, and if it is false the status is true.
            contentValues.put("CONNECTED_SERVICE_STATUS", !mContext.getResources()
                    .getBoolean(R.bool.config_SSO_enable));
            db.insert(_DB_TABLE_Connected_SERVICE_STATUS, null, contentValues);

            // Every profile column is TEXT, including the time and has-question columns.
            db.execSQL("CREATE TABLE " + _DB_TABLE_USER_PROFILE + " ( _ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + _DB_TABLE_USER_PROFILE_COLUMN_NAME + " TEXT, "
                    + _DB_TABLE_USER_PROFILE_COLUMN_SEXUAL + " TEXT, "
                    + _DB_TABLE_USER_PROFILE_COLUMN_BIRTHDAY + " TEXT, "
                    + _DB_TABLE_USER_PROFILE_COLUMN_EMAIL + " TEXT, "
                    + _DB_TABLE_USER_PROFILE_COLUMN_ADDRESS + " TEXT, "
                    + _DB_TABLE_USER_PROFILE_COLUMN_LOGIN_TIME + " TEXT, "
                    + _DB_TABLE_USER_PROFILE_COLUMN_BACKUP_TIME + " TEXT, "
                    + _DB_TABLE_USER_PROFILE_COLUMN_PICTURE_URL + " TEXT, "
                    + _DB_TABLE_USER_PROFILE_COLUMN_PHONE + " TEXT, "
                    + _DB_TABLE_USER_PROFILE_COLUMN_HAS_QUESTION + " TEXT, "
                    + _DB_TABLE_USER_PROFILE_ACCOUNT_ID + " TEXT" + ");");
            contentValues = new ContentValues();
            // Only the birthday and picture URL columns get seeded values; the other profile
            // columns start as null.
            contentValues.put(_DB_TABLE_USER_PROFILE_COLUMN_BIRTHDAY, "2000-01-01");
            contentValues.put(_DB_TABLE_USER_PROFILE_COLUMN_PICTURE_URL, "http://photos.example/default/profile_picture.jpg");
            db.insert(_DB_TABLE_USER_PROFILE, null, contentValues);



        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LogTool.d(TAG, "MyDBHelper onUpgrade");

            // Any version increase drops all four tables, so stored values are lost and replaced
            // by the seeded rows from onCreate.
            db.execSQL("DROP TABLE IF EXISTS " + _DB_TABLE_WEB_API_DOMAIN);
            db.execSQL("DROP TABLE IF EXISTS " + _DB_TABLE_TERMS_READ_STATUS);
            db.execSQL("DROP TABLE IF EXISTS " + _DB_TABLE_Connected_SERVICE_STATUS);
            db.execSQL("DROP TABLE IF EXISTS " + _DB_TABLE_USER_PROFILE);
            onCreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LogTool.d(TAG, "MyDBHelper onDowngrade");

            // Downgrade does the same drop-and-recreate. Without this override, SQLiteOpenHelper
            // throws on a lower version, and opening the database during provider startup would
            // fail.
            db.execSQL("DROP TABLE IF EXISTS " + _DB_TABLE_WEB_API_DOMAIN);
            db.execSQL("DROP TABLE IF EXISTS " + _DB_TABLE_TERMS_READ_STATUS);
            db.execSQL("DROP TABLE IF EXISTS " + _DB_TABLE_Connected_SERVICE_STATUS);
            db.execSQL("DROP TABLE IF EXISTS " + _DB_TABLE_USER_PROFILE);
            onCreate(db);
        }
    }
}
