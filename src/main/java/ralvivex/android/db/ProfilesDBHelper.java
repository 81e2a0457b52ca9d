/*
 * Keeps user profiles in a local SQLite database: one row per profile plus three side tables, tied
 * to it by profile_id, for filtered URLs, portal rules and blocked apps. insertProfile and
 * updateProfile write the profile row and then rebuild its side rows through the private insert
 * helpers. getData assembles a full UserProfile from all four tables, and most lookups only find
 * an id and hand it to getData. Outside the open-helper callbacks, methods fetch the database per
 * call and close it before returning. Tables are created with IF NOT EXISTS on every open, and
 * version steps come from raw SQL resources applied in onUpgrade.
 */
package ralvivex.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import at.favre.lib.crypto.bcrypt.BCrypt;

import ralvivex.android.data.model.BigPortalEntry;
import ralvivex.android.data.model.FilteredUrl;
import ralvivex.android.data.model.ProfileType;
import ralvivex.android.data.model.UserProfile;
import ralvivex.android.utils.Utility;

/**
 * As a SQLiteOpenHelper, the framework calls onOpen, onCreate, onUpgrade and onDowngrade on it
 * while opening the database file named by DATABASE_NAME at DATABASE_VERSION.
 */
public class ProfilesDBHelper extends SQLiteOpenHelper {

    public static final String TAG = "ProfilesDBHelper";

    // db version
    private static final int DATABASE_VERSION = 9;
    // Database Name
    public static final String DATABASE_NAME = "Jusprog.db";

    /**
     * Equals the -1 that SQLiteDatabase.insert returns when the row could not be written, which
     * insertProfile passes on unchanged.
     */
    public static final long DB_ERROR = -1;
    //profile table
    public static final String PROFILE_TABLE_NAME = "profiles";
    /**
     * Boolean flags in this table go through ContentValues as 1 or 0 and are read back by
     * comparing the text with "1"; is_logged_in is the exception and holds the words "true" or
     * "false".
     */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_PASSWORD = "password";
    public static final String COLUMN_AGE_LEVEL = "age_level";
    public static final String COLUMN_OTF_ENABLED = "otf_enabled";
    public static final String COLUMN_AGEXML_ENABLED = "agexml_enabled";
    public static final String COLUMN_BLOCK_IF_NO_DECISION = "block_if_no_decision";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_PASSWORD_RESET_QUESTION = "password_reset_question";
    public static final String COLUMN_PASSWORD_RESET_ANSWER = "password_reset_answer";
    public static final String COLUMN_IS_LOGGED_IN = "is_logged_in";
    public static final String COLUMN_XID = "xid";
    /**
     * Holds a bcrypt hash; when it is non-null, checkUserCredentials verifies against it instead
     * of the md5 value in the password column.
     */
    public static final String COLUMN_PASSWORD_BC = "bc_password";

    // table: profile filtered urls
    public static final String AU_TABLE_NAME = "filtered_urls";
    public static final String AU_COLUMN_ID = "id";
    /**
     * Declared text but written from the profile's long id, so getData and the deletes match rows
     * by that number.
     */
    public static final String AU_COLUMN_PROFILE_ID = "profile_id";
    public static final String AU_COLUMN_URL = "url";
    /**
     * Declared integer, yet it receives FilterType.name(); SQLite keeps such non-numeric text as
     * text, and getData turns it back into the enum with valueOf.
     */
    public static final String AU_COLUMN_FILTER_TYPE = "filter_type";

    //table: profile portals
    public static final String BP_TABLE_NAME = "bigportals";
    public static final String BP_COLUMN_ID = "id";
    public static final String BP_COLUMN_PROFILE_ID = "profile_id";
    public static final String BP_COLUMN_NAME = "name";
    /**
     * Written from a boolean, so it stores 1 or 0; getData reads it as text and compares with "1".
     */
    public static final String BP_COLUMN_RULE_ENABLED = "rule_enabled";
    public static final String BP_COLUMN_SAFE_MODE_ENABLED = "safemode_enabled";

    //table blocked apps
    public static final String BA_TABLE_NAME = "blocked_apps";
    public static final String BA_COLUMN_ID = "id";
    public static final String BA_COLUMN_PROFILE_ID = "profile_id";
    public static final String BA_COLUMN_NAME = "name";
    /**
     * One row per app name and profile, filled from the profile's map of app name to enabled flag.
     */
    public static final String BA_COLUMN_IS_ENABLED = "is_enabled";


    /**
     * Lazily created by getInstance; the constructor stays public, so other instances can still be
     * built beside it.
     */
    public static ProfilesDBHelper instance;

    /**
     * Needed only by onUpgrade to look up and open the raw upgrade scripts.
     */
    private Context cnx;


    public ProfilesDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        cnx = context;
    }

    /**
     * The first call creates the helper with its context; contexts passed on later calls are
     * ignored.
     */
    public static ProfilesDBHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ProfilesDBHelper(context);
        }
        return instance;
    }

    /**
     * Running onCreate on each open adds any of the four tables that are missing even when the
     * version did not change.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        onCreate(db);
    }

    /**
     * Every statement uses IF NOT EXISTS, so repeating it on each open leaves existing tables and
     * rows alone; a column added here reaches an existing table only through an upgrade script,
     * because nothing here alters a table.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {


        db.execSQL("CREATE TABLE IF NOT EXISTS " + PROFILE_TABLE_NAME
                + " ("+COLUMN_ID +" integer primary key, "
                + COLUMN_TYPE + " text,"+COLUMN_NAME + " text, "
                + COLUMN_PASSWORD+ " text,"
                + COLUMN_AGE_LEVEL+ " integer,"
                + COLUMN_OTF_ENABLED+ " text,"
                +COLUMN_AGEXML_ENABLED+" text,"
                + COLUMN_BLOCK_IF_NO_DECISION+" text,"
                + COLUMN_IS_LOGGED_IN + " text,"
                + COLUMN_PASSWORD_RESET_QUESTION + " text, "
                + COLUMN_PASSWORD_RESET_ANSWER + " text, "
                + COLUMN_XID + " text,"
                + COLUMN_PASSWORD_BC + " text"
                + ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + AU_TABLE_NAME
                + " ("+AU_COLUMN_ID +" integer primary key, "
                + AU_COLUMN_PROFILE_ID+ " text, "
                + AU_COLUMN_URL+" text, "
                + AU_COLUMN_FILTER_TYPE+" integer"
                + ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + BP_TABLE_NAME
                + " ("+BP_COLUMN_ID +" integer primary key, "
                + BP_COLUMN_PROFILE_ID+ " text, "
                + BP_COLUMN_NAME+" text, "
                + BP_COLUMN_RULE_ENABLED+" integer,"
                + BP_COLUMN_SAFE_MODE_ENABLED+" text"
                + ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS " + BA_TABLE_NAME
                + " ("+BA_COLUMN_ID +" integer primary key, "
                + BA_COLUMN_PROFILE_ID+ " text, "
                + BA_COLUMN_NAME+" text, "
                + BA_COLUMN_IS_ENABLED+" text"
                + ")");



        Log.e(TAG, "Database was created successfully");

    }

    /**
     * Applies one raw script per version step, in order: going from 7 to 9 runs i = 1 and 2, so
     * profiledb_update_v_8 and then profiledb_update_v_9.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            int currentVersion = oldVersion;
            int targetVersion = newVersion;
            for (int i = 1; i <= targetVersion - currentVersion; i++) {
                int nextVersion = currentVersion + i;
                try {
                    // getIdentifier returns 0 for a missing resource name; openRawResource then
                    // throws NotFoundException, which the catch below takes, and the loop moves on
                    // to the next version.
                    int id = cnx.getResources().getIdentifier("profiledb_update_v_" + nextVersion, "raw", cnx.getPackageName());
                    InputStream is = cnx.getResources().openRawResource(id);
                    StringBuilder builder = new StringBuilder();
                    // Reads the whole script into one string, ending each line with a newline so
                    // the split below can find statement ends.
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            builder.append(line).append('\n');
                        }
                    }
                    // Statements must end with a semicolon directly followed by a line break,
                    // because execSQL runs a single statement per call.
                    for (String update : builder.toString().split(";\n")) {
                        db.execSQL(update);
                    }
                    Log.e(TAG, "Database was successfully upgraded to version v" + nextVersion);
                } catch (Resources.NotFoundException | IOException x) {
                    // no script for this version: the tables come from onCreate, which onOpen runs.
                    // A failing statement is not caught, so the upgrade is rolled back.
                    x.printStackTrace();
                }
            }
        }
    }

    /**
     * Overriding this replaces the base class behaviour of throwing on a lower version; the schema
     * and data are left as they are.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "Database downgrade is not supported");
    }

    /**
     * Writes the profile row, then its filtered URLs, portals and blocked apps as separate rows,
     * and returns the new row id.
     */
    public Long insertProfile  (UserProfile p)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        // The type is stored as the enum constant's name, which Cursor2UserProfile reads back with
        // ProfileType.valueOf.
        contentValues.put(COLUMN_TYPE, p.getType().name());
        contentValues.put(COLUMN_NAME, p.getName());
        contentValues.put(COLUMN_PASSWORD, p.getPassword());
        contentValues.put(COLUMN_AGE_LEVEL, p.getAgeLevel());
        contentValues.put(COLUMN_OTF_ENABLED, p.isOTFCheckEnabled());
        contentValues.put(COLUMN_BLOCK_IF_NO_DECISION, p.isBlockIfNoDecision());
        contentValues.put(COLUMN_AGEXML_ENABLED, p.isAgeXmlEnabled());
        // Stored as the text "true" or "false" so that retrieveLoggedInUser can match it with
        // is_logged_in='true'.
        contentValues.put(COLUMN_IS_LOGGED_IN, String.valueOf(p.isLoggedIn()));
        contentValues.put(COLUMN_PASSWORD_RESET_QUESTION,p.getPasswordResetQuestion());
        contentValues.put(COLUMN_PASSWORD_RESET_ANSWER,p.getPasswordResetAnswer());
        contentValues.put(COLUMN_XID, p.getXid());
        contentValues.put(COLUMN_PASSWORD_BC, p.getPasswordBc());

        long id = db.insert(PROFILE_TABLE_NAME, null, contentValues);
        // The id must be set on p before the helper calls below, because they write p.getId() into
        // every side row.
        p.setId(id);
        db.close();
        // Each helper opens and closes the database itself, which is why the handle is closed
        // first.
        insertFilteredUrls(p);
        insertBigportals(p);
        insertBlockedApps(p);
        return id;
    }

    /**
     * Returns null when no profile row has this id; otherwise the profile with its side tables
     * attached.
     */
    public UserProfile getData (Long id)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        UserProfile userProfile = null;
        // A null id turns the condition into id=null, which matches no row, so the method returns
        // null.
        Cursor res = db.rawQuery("select * from " + PROFILE_TABLE_NAME + " where id=" + id, null);
        if(res.getCount() > 0 ){
            res.moveToFirst();
            userProfile = Cursor2UserProfile(res);
            //return profile filtered URLs
            Cursor pfuCursor = db.rawQuery("select * from " + AU_TABLE_NAME + " where " + AU_COLUMN_PROFILE_ID + "=" + id, null);
            // With no rows the profile's lists and map are left as UserProfile sets them by
            // default.
            if (pfuCursor.getCount() > 0) {
                List<FilteredUrl> filteredUrls = new ArrayList<>();
                while (pfuCursor.moveToNext())
                {
                    FilteredUrl filteredUrl = new FilteredUrl
                            (pfuCursor.getString(pfuCursor.getColumnIndex(AU_COLUMN_URL)),
                            FilteredUrl.FilterType.valueOf(pfuCursor.getString(pfuCursor.getColumnIndex(AU_COLUMN_FILTER_TYPE))));
                    filteredUrls.add(filteredUrl);
                }
                // The list is sorted in reverse of FilteredUrl's natural ordering, not in
                // insertion order.
                Collections.sort(filteredUrls, Collections.reverseOrder());
                userProfile.setFilteredUrls(filteredUrls);
            }
            pfuCursor.close();
            //get profile big portals
            Cursor pbpCursor = db.rawQuery("select * from " + BP_TABLE_NAME + " where " + BP_COLUMN_PROFILE_ID + "=" + id, null);
            if (pbpCursor.getCount() > 0) {
                List<BigPortalEntry> bigPortalEntries = new ArrayList<>();
                while (pbpCursor.moveToNext())
                {
                    String bpEntryName = pbpCursor.getString(pbpCursor.getColumnIndex(BP_COLUMN_NAME));
                    // A row written from true holds 1, which reads back as "1"; any other text
                    // yields false.
                    boolean isSafeModeActivated = pbpCursor.getString(pbpCursor.getColumnIndex(BP_COLUMN_SAFE_MODE_ENABLED)).equals("1");
                    boolean isRuleActivated = pbpCursor.getString(pbpCursor.getColumnIndex(BP_COLUMN_RULE_ENABLED)).equals("1");

                    BigPortalEntry bigPortalEntry = new BigPortalEntry(bpEntryName, isRuleActivated, isSafeModeActivated);
                    bigPortalEntries.add(bigPortalEntry);
                }
                userProfile.setBigPortals(bigPortalEntries);
            }
            pbpCursor.close();
            //get blocked apps
            Cursor pbaCursor = db.rawQuery("select * from " + BA_TABLE_NAME + " where " + BA_COLUMN_PROFILE_ID + "=" + id, null);
            if (pbaCursor.getCount() > 0) {
                while (pbaCursor.moveToNext())
                {
                    String blockedAppName = pbaCursor.getString(pbaCursor.getColumnIndex(BA_COLUMN_NAME));
                    boolean isBlockedAppEnabled = pbaCursor.getString(pbaCursor.getColumnIndex(BA_COLUMN_IS_ENABLED)).equals("1");

                    // Blocked apps are added to the profile one by one rather than as a whole map.
                    userProfile.setBlockAppEnabled(blockedAppName, isBlockedAppEnabled);
                }
            }
            pbaCursor.close();
        }
        res.close();
        db.close();
        return userProfile;
    }

    /**
     * Counts every profile row regardless of type; the long count is cast to int.
     */
    public int numberOfRows(){
        SQLiteDatabase db = this.getReadableDatabase();
        int numRows = (int) DatabaseUtils.queryNumEntries(db, PROFILE_TABLE_NAME);
        db.close();
        return numRows;
    }

    /**
     * Overwrites every column of the row with this id, then replaces all of its side rows: deletes
     * them and inserts the profile's current lists.
     */
    public boolean updateProfile (UserProfile newProfile)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_TYPE, newProfile.getType().name());
        contentValues.put(COLUMN_NAME, newProfile.getName());
        contentValues.put(COLUMN_PASSWORD, newProfile.getPassword());
        contentValues.put(COLUMN_AGE_LEVEL, newProfile.getAgeLevel());
        contentValues.put(COLUMN_OTF_ENABLED, newProfile.isOTFCheckEnabled());
        contentValues.put(COLUMN_BLOCK_IF_NO_DECISION, newProfile.isBlockIfNoDecision());
        contentValues.put(COLUMN_AGEXML_ENABLED, newProfile.isAgeXmlEnabled());
        contentValues.put(COLUMN_IS_LOGGED_IN, String.valueOf(newProfile.isLoggedIn()));
        contentValues.put(COLUMN_PASSWORD_RESET_QUESTION,newProfile.getPasswordResetQuestion());
        contentValues.put(COLUMN_PASSWORD_RESET_ANSWER,newProfile.getPasswordResetAnswer());

        contentValues.put(COLUMN_XID, newProfile.getXid());
        contentValues.put(COLUMN_PASSWORD_BC, newProfile.getPasswordBc());

        //update profile first
        db.update(PROFILE_TABLE_NAME, contentValues, " id = ? ", new String[] { Long.toString(newProfile.getId()) } );
        //delete filtered urls, portals and blocked apps
        db.delete(AU_TABLE_NAME, " profile_id = ? ", new String[] { Long.toString(newProfile.getId()) } );
        // Removing the old rows first keeps entries dropped from the profile from surviving the
        // update.
        db.delete(BP_TABLE_NAME, " profile_id = ? ", new String[] { Long.toString(newProfile.getId()) } );
        db.delete(BA_TABLE_NAME, " profile_id = ? ", new String[] { Long.toString(newProfile.getId()) } );

        db.close();
        //insert new data to db
        insertFilteredUrls(newProfile);
        // As in insertProfile, the helpers reopen the database themselves after it has been
        // closed.
        insertBigportals(newProfile);
        insertBlockedApps(newProfile);
        // The result is true even when no row had this id, since the update count is not checked.
        return true;
    }

    /**
     * Adds one row per list entry under the profile's id; an empty list inserts nothing and
     * existing rows stay.
     */
    private void insertFilteredUrls (UserProfile profile)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        for (FilteredUrl filteredUrl : profile.getFilteredUrls()) {
            // One ContentValues is reused, so it is cleared each pass to carry only the current
            // entry.
            contentValues.clear();
            contentValues.put(AU_COLUMN_PROFILE_ID, profile.getId());
            contentValues.put(AU_COLUMN_URL, filteredUrl.getUrl());
            contentValues.put(AU_COLUMN_FILTER_TYPE, filteredUrl.getFilterType().name());
            db.insert(AU_TABLE_NAME, null, contentValues);
        }
        db.close();
    }

    private void insertBigportals (UserProfile profile)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        for (BigPortalEntry bigPortalEntry : profile.getBigPortals()) {
            contentValues.clear();
            contentValues.put(BP_COLUMN_PROFILE_ID, profile.getId());
            contentValues.put(BP_COLUMN_NAME, bigPortalEntry.getName());
            contentValues.put(BP_COLUMN_RULE_ENABLED, bigPortalEntry.getIsActivated());
            contentValues.put(BP_COLUMN_SAFE_MODE_ENABLED, bigPortalEntry.isSafeModeEnabled());
            db.insert(BP_TABLE_NAME, null, contentValues);
        }
        db.close();
    }

    private void insertBlockedApps (UserProfile profile)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        // Each map entry becomes one row: the key as the app name and the Boolean as 1 or 0.
        for (Map.Entry<String,Boolean> entry : profile.getBlockedAppEntriesMap().entrySet()) {
            contentValues.clear();
            contentValues.put(BA_COLUMN_PROFILE_ID, profile.getId());
            contentValues.put(BA_COLUMN_NAME, entry.getKey());
            contentValues.put(BA_COLUMN_IS_ENABLED, entry.getValue());
            db.insert(BA_TABLE_NAME, null, contentValues);
        }
        db.close();
    }

    /**
     * Side rows go first, then the profile row; the result counts only profile rows deleted, so 1
     * for an existing id and 0 otherwise.
     */
    public Integer deleteProfile (Long id)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        //delete filtered urls, portals and blocked apps
        db.delete(AU_TABLE_NAME, " profile_id = ? ", new String[] { Long.toString(id) } );
        db.delete(BP_TABLE_NAME, " profile_id = ? ", new String[] { Long.toString(id) } );
        db.delete(BA_TABLE_NAME, " profile_id = ? ", new String[] { Long.toString(id) } );
        //delete profile
        Integer rowsDeleted = db.delete(PROFILE_TABLE_NAME, " id = ? ", new String[] { Long.toString(id) } );

        db.close();
        return rowsDeleted;
    }

    /**
     * Returns each profile id as a string in the order the query yields them; an empty table gives
     * an empty list.
     */
    public ArrayList<String> getAllProfileIds()
    {
        ArrayList<String> arrayList = new ArrayList<String>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery("select * from " + PROFILE_TABLE_NAME, null);
        res.moveToFirst();
        while(res.isAfterLast() == false){
            arrayList.add(res.getString(res.getColumnIndex(COLUMN_ID)));
            res.moveToNext();
        }
        res.close();
        db.close();
        return arrayList;
    }

    /**
     * Finds the first profile with this exact name, loads it fully, then checks the password; a
     * wrong password or unknown name returns null.
     */
    public UserProfile checkUserCredentials(String name, String password)
    {
        UserProfile userProfile = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select " + COLUMN_ID + " from " + PROFILE_TABLE_NAME + " where name= ?", new String[]{name});
        cursor.moveToFirst();

        // For a profile with no bcrypt hash, "secret" is valid only if Utility.md5("secret")
        // equals the stored password text.
        if (cursor.getCount() > 0){
            long id = cursor.getLong(cursor.getColumnIndex(COLUMN_ID));
            userProfile = getData(id);
            // a bcrypt hash is checked as the login checks it, an older profile's password against its md5 hash
            boolean valid = userProfile.getPasswordBc() != null
                    ? BCrypt.verifyer().verify(password.toCharArray(), userProfile.getPasswordBc()).verified
                    : Utility.md5(password).equals(userProfile.getPassword());
            if (!valid) userProfile = null;
        }
        cursor.close();
        db.close();
        return userProfile;
    }

    /**
     * Returns the profile only if the id, question and answer all match one row exactly;
     * comparison is case-sensitive plain text.
     */
    public UserProfile retrieveUserBySecurityQuestion(Long id, String securityQuestion, String securityAnswer) {
        UserProfile myProfile = null;
        // Either string being empty skips the query and returns null.
        if (!securityQuestion.isEmpty() && !securityAnswer.isEmpty()) {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("select " + COLUMN_ID + " from " + PROFILE_TABLE_NAME + " where id= ? and password_reset_question= ? and password_reset_answer= ?", new String[] {Long.toString(id), securityQuestion,securityAnswer});
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                long profileId = cursor.getLong(cursor.getColumnIndex(COLUMN_ID));
                myProfile = getData(profileId);
            }
            cursor.close();
            db.close();
        }
        return myProfile;
    }


    /**
     * Returns the first profile marked logged in, or null; setUserLoginStatus does not clear the
     * flag on other profiles.
     */
    public UserProfile retrieveLoggedInUser()
    {
        UserProfile userProfile = null;
        SQLiteDatabase db = this.getReadableDatabase();
        // Matches only the exact text "true", which both insertProfile and setUserLoginStatus
        // write.
        Cursor cursor = db.rawQuery("select " + COLUMN_ID + " from " + PROFILE_TABLE_NAME + " where is_logged_in='true'", null);
        cursor.moveToFirst();

        if (cursor.getCount() > 0){
            long id = cursor.getLong(cursor.getColumnIndex(COLUMN_ID));
            userProfile = getData(id);
        }
        cursor.close();
        db.close();
        return userProfile;
    }

    /**
     * Returns the first profile with this xid, or null when none has it.
     */
    public UserProfile userProfileByXid(String xid)
    {
        UserProfile userProfile = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select " + COLUMN_ID + " from " + PROFILE_TABLE_NAME + " where xid= ?", new String[] { xid } );
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            long id = cursor.getLong(cursor.getColumnIndex(COLUMN_ID));
            userProfile = getData(id);
        }
        cursor.close();
        db.close();
        return userProfile;
    }

    /**
     * Changes only the login flag of one row, leaving the rest of the profile and its side tables
     * untouched.
     */
    public void setUserLoginStatus(Long id, boolean isLoggedIn)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        String value = isLoggedIn? "true" : "false";
        contentValues.put(COLUMN_IS_LOGGED_IN, value);
        //update status
        db.update(PROFILE_TABLE_NAME, contentValues, " id = ? ", new String[] { Long.toString(id) } );

        db.close();
    }

    /**
     * Updates the three flags of one profile without touching its other columns or side rows.
     */
    public void setSettingBooleans(Long id, boolean isAgeXmlEnabled, boolean isOtfEnabled, boolean isBlockIfNoDecisionEnabled)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_AGEXML_ENABLED, isAgeXmlEnabled);
        contentValues.put(COLUMN_OTF_ENABLED, isOtfEnabled);
        contentValues.put(COLUMN_BLOCK_IF_NO_DECISION, isBlockIfNoDecisionEnabled);

        db.update(PROFILE_TABLE_NAME, contentValues, " id = ? ", new String[] { Long.toString(id) } );
        db.close();
    }

    /**
     * Expects the cursor on a row that holds all profile columns, as select * gives, and copies
     * each one into a new UserProfile.
     */
    private UserProfile Cursor2UserProfile(Cursor cursor)
    {
        UserProfile userProfile = new UserProfile();
        userProfile.setId(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
        userProfile.setName(cursor.getString(cursor.getColumnIndex(COLUMN_NAME)));
        userProfile.setPassword(cursor.getString(cursor.getColumnIndex(COLUMN_PASSWORD)));
        userProfile.setAgeLevel(cursor.getInt(cursor.getColumnIndex(COLUMN_AGE_LEVEL)));
        userProfile.setType(ProfileType.valueOf(cursor.getString(cursor.getColumnIndex(COLUMN_TYPE))));
        userProfile.setOTFCheckEnabled(cursor.getString(cursor.getColumnIndex(COLUMN_OTF_ENABLED)).equals("1"));
        userProfile.setBlockIfNoDecision(cursor.getString(cursor.getColumnIndex(COLUMN_BLOCK_IF_NO_DECISION)).equals("1"));
        userProfile.setAgeXmlEnabled(cursor.getString(cursor.getColumnIndex(COLUMN_AGEXML_ENABLED)).equals("1"));
        // Boolean.valueOf yields true only for "true" ignoring case, so any other text reads as
        // logged out.
        userProfile.setLoggedIn(Boolean.valueOf(cursor.getString(cursor.getColumnIndex(COLUMN_IS_LOGGED_IN))));
        userProfile.setPasswordResetQuestion(cursor.getString(cursor.getColumnIndex(COLUMN_PASSWORD_RESET_QUESTION)));
        userProfile.setPasswordResetAnswer(cursor.getString(cursor.getColumnIndex(COLUMN_PASSWORD_RESET_ANSWER)));

        userProfile.setXid(cursor.getString(cursor.getColumnIndex(COLUMN_XID)));
        userProfile.setPasswordBc(cursor.getString(cursor.getColumnIndex(COLUMN_PASSWORD_BC)));
        return userProfile;
    }

    /**
     * Selects ids by the stored type text, which is a ProfileType constant name, then loads each
     * profile through getData.
     */
    public List<UserProfile> getAllProfiles(String type)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        // A null type becomes the text "null", which matches no stored ProfileType name unless
        // such a constant exists.
        Cursor res =  db.rawQuery("select " + COLUMN_ID + " from " + PROFILE_TABLE_NAME + " where type= ?", new String[] { String.valueOf(type) });
        int count = res.getCount();
        List<UserProfile> accounts = new ArrayList<>(count);
        while(res.moveToNext()){
            long id = res.getLong(res.getColumnIndex(COLUMN_ID));
            UserProfile userProfile = getData(id);
            accounts.add(userProfile);

        }
        res.close();
        db.close();
        return accounts;
    }

    // deletes every profile with an xid that is not contained in the given list
    public void removeUnusedProfiles(List<String> except)
    {
        // The candidate ids are gathered first and the deletes run only after the cursor and
        // database are closed.
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor;
        // With no xids to keep, every profile whose xid is set and non-empty is removed, while
        // profiles without an xid stay.
        if(except.isEmpty()){
            cursor = db.rawQuery("select " + COLUMN_ID +
                    " from " + PROFILE_TABLE_NAME +
                    " where "+COLUMN_XID+"!=\"\" AND "+COLUMN_XID+" IS NOT NULL", null);
        }else{
            // Adds "" to the caller's list, so that list must be mutable and comes back one
            // element longer; the extra entry keeps profiles with an empty xid.
            except.add("");
            StringBuilder sb = new StringBuilder();
            for(String o: except){
                sb.append("?,");
            }
            // Trims the trailing comma so the placeholders match the list: ["a","b"] becomes
            // ["a","b",""] and "?,?,?".
            sb.deleteCharAt(sb.length()-1);
            cursor = db.rawQuery("select " + COLUMN_ID +
                    " from " + PROFILE_TABLE_NAME +
                    " where "+COLUMN_XID+" IS NOT NULL AND " +
                    COLUMN_XID + " NOT IN ( " + sb.toString() + " )" , except.toArray(new String[]{}));
        }
        List<Long> deletedProfiles = new ArrayList<>(cursor.getCount());
        while(cursor.moveToNext()){
            getData(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
            // The id is the only column selected, so index 0 is the same id as the named column.
            deletedProfiles.add(cursor.getLong(0));
        }
        cursor.close();
        db.close();
        for (Long pid : deletedProfiles) {
            deleteProfile(pid);
        }
    }

    /**
     * Looks for rows whose type text is exactly 'Child', which must match the stored ProfileType
     * constant name.
     */
    public boolean checkChildProfileExists() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select " + COLUMN_ID + " from " + PROFILE_TABLE_NAME + " where type='Child'", null);
        int count = res.getCount();
        res.close();
        db.close();
        return count > 0;
    }


    /**
     * The id must exist: getData returns null for an unknown id, and calling a getter on it throws
     * NullPointerException.
     */
    public List<FilteredUrl> getProfileFilteredUrls(Long id)
    {
        return getData(id).getFilteredUrls();
    }

    public List<BigPortalEntry> getProfilePortals(Long id)
    {
        return getData(id).getBigPortals();
    }

    public HashMap<String,Boolean> getProfileBlockedAppsMap(Long id)
    {
        return getData(id).getBlockedAppEntriesMap();
    }



    /**
     * Replaces all filtered URLs of a profile: deletes the stored rows, then inserts the new list
     * through a temporary UserProfile that carries only the id and the list.
     */
    public void insertProfileFilteredUrls(Long id, List<FilteredUrl> filteredUrls)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        //delete filtered urls
        db.delete(AU_TABLE_NAME, " profile_id = ? ", new String[] { Long.toString(id) } );
        UserProfile up = new UserProfile();
        up.setId(id);
        up.setFilteredUrls(filteredUrls);
        insertFilteredUrls(up);
        db.close();
    }

    /**
     * Same replace pattern for portal rules: old rows are deleted before the new entries are
     * inserted.
     */
    public void insertProfileBigportals(Long id,List<BigPortalEntry> bigPortalEntries)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        //delete bigportals
        db.delete(BP_TABLE_NAME, " profile_id = ? ", new String[] { Long.toString(id) } );
        UserProfile up = new UserProfile();
        up.setId(id);
        up.setBigPortals(bigPortalEntries);
        insertBigportals(up);
        db.close();

    }

    /**
     * Same replace pattern for blocked apps, writing one row per map entry after deleting the old
     * rows.
     */
    public void insertProfileBlockedApps(Long id,HashMap<String,Boolean> map)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        //delete blockedapps
        db.delete(BA_TABLE_NAME, " profile_id = ? ", new String[] { Long.toString(id) } );
        UserProfile up = new UserProfile();
        up.setId(id);
        up.setBlockedAppMap(map);
        insertBlockedApps(up);
        db.close();
    }
}
