/*
 * Serves a one-row status table through a content provider: each query refreshes the row with the
 * VPN flag from shared preferences and the logged-in profile's age level, then returns a cursor
 * over it. onCreate opens the database through the nested helper, which creates and seeds the row
 * on first use. Insert, update, delete and getType all throw UnsupportedOperationException, so
 * clients can only read.
 */
package ralvivex.android.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.HashMap;

import ralvivex.android.R;
import ralvivex.android.data.model.UserProfile;
import ralvivex.android.db.ProfilesDBHelper;

public class StatusProvider extends ContentProvider {

    static final String PROVIDER_NAME = "ralvivex.android.StatusProvider";

    /**
     * Content URI that clients query; query ignores the projection, selection and sort arguments
     * and always answers with the same single row.
     */
    static final String URL = "content://" + PROVIDER_NAME + "/status";

    static final String DATABASE_NAME = "Status";

    static final String STATUS_TABLE_NAME = "status";

    static final int DATABASE_VERSION = 1;

    private static HashMap<String, String> STUDENTS_PROJECTION_MAP;

    static final String COLUMN_ID = "_id";
    static final String COLUMN_VPN_STATUS = "vpn_status";
    static final String COLUMN_AGE_LEVEL = "age_level";

    static final int ID_CONST = 1;

    /**
     * Schema for the status table: vpn_status is declared BOOL and age_level is an integer holding
     * a UserProfile age level.
     */
    static final String CREATE_DB_TABLE = " CREATE TABLE " + STATUS_TABLE_NAME +
            " (" + COLUMN_ID + " INTEGER PRIMARY KEY, " + COLUMN_VPN_STATUS + " BOOL NOT NULL, "+  COLUMN_AGE_LEVEL + " INTEGER NOT NULL);";

    private SQLiteDatabase db;

    /**
     * Opens the database file named DATABASE_NAME at version DATABASE_VERSION; its onCreate runs
     * only when that file does not exist yet.
     */
    private static class StatusDatabaseHelper extends SQLiteOpenHelper {

        StatusDatabaseHelper(Context context){
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Seeds the only row, with id ID_CONST. Without it the update in query changes nothing
            // and the cursor comes back empty. The age level starts at
            // UserProfile.AgeLevel.FREE.
            db.execSQL(CREATE_DB_TABLE);
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_ID, ID_CONST);
            cv.put(COLUMN_VPN_STATUS, false);
            cv.put(COLUMN_AGE_LEVEL, UserProfile.AgeLevel.FREE);
            db.insert(STATUS_TABLE_NAME, null, cv);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        StatusDatabaseHelper dbHelper = new StatusDatabaseHelper(context);
        // Opening for write is what runs the helper's onCreate on first launch; the returned
        // boolean tells Android whether the provider loaded.
        db = dbHelper.getWritableDatabase();
        return (db != null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // The VPN flag is read from a private preferences file whose name comes from a string
        // resource, and is false when the key is absent.
        SharedPreferences prefs = getContext().getSharedPreferences(getContext().getString(R.string.vpn_file_key), Context.MODE_PRIVATE);
        boolean VPN_running = prefs.getBoolean("isVPNActive", false);

        UserProfile user = ProfilesDBHelper.getInstance(getContext()).retrieveLoggedInUser();
        // When no profile is logged in, the reported level is UserProfile.AgeLevel.INTERN.
        int age_level = UserProfile.AgeLevel.INTERN;
        if (user != null) age_level = user.getAgeLevel();
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_VPN_STATUS, VPN_running);
        cv.put(COLUMN_AGE_LEVEL, age_level);

        // The row is rewritten before it is read so the cursor reflects the current VPN flag and
        // profile, e.g. VPN off and no logged-in user gives vpn_status false and age_level 99.
        db.update(STATUS_TABLE_NAME, cv, " " + COLUMN_ID + " = ? ", new String[] { Integer.toString(ID_CONST) });
        Cursor c = db.rawQuery("select * from " + STATUS_TABLE_NAME + " where " + COLUMN_ID + "=" + ID_CONST, null);
        c.moveToFirst();
        // Registers the cursor for change notifications on the URI the caller asked for.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException();
    }
}
