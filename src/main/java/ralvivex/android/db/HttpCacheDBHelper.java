/*
 * Stores HTTP responses in a SQLite table keyed by a unique token, each row holding a content
 * type, content, an optional redirect and an expiry time saved as text. Inserts compute the expiry
 * from a TTL in hours. Lookups by id, or by token and content type, parse that text back, then
 * delete and hide any row whose expiry has passed, so expired rows stay until they are read.
 * onOpen reruns the idempotent CREATE statements on every open, and upgrades from versions below 8
 * run a SQL script from a raw resource.
 */
package ralvivex.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import ralvivex.android.R;
import ralvivex.android.data.model.HttpCacheEntry;

public class HttpCacheDBHelper extends SQLiteOpenHelper {
    /**
     * Fallback TTL in hours that insertCache uses when the given TTL is zero or negative.
     */
    public static final int DEFAULT_TTL = 2;

    /**
     * Raising this number triggers onUpgrade, which only runs the script when the old version is
     * below 8.
     */
    public static final int DATABASE_VERSION = 8;
    public static final String DATABASE_NAME = "Jusprog.db";
    public static final String CACHE_TABLE_NAME = "http_cache";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_CONTENT = "content";
    public static final String COLUMN_REDIRECT = "redirect";
    public static final String COLUMN_CONTENT_TYPE = "type";
    public static final String COLUMN_TOKEN = "token";
    public static final String COLUMN_INVALIDATE_AT = "invalidate_at";
    /**
     * Expiry times are written and parsed with this pattern in the default time zone; the stored
     * text carries no zone.
     */
    public static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String TAG = "HttpCacheDBHelper";
    /**
     * Holds the first helper built by getInstance, so the context passed on later calls is
     * ignored.
     */
    public static HttpCacheDBHelper instance;
    /**
     * Kept for onUpgrade, which reads the update script from this context's resources.
     */
    private Context cnx;

    public HttpCacheDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.cnx = context;
    }

    public static HttpCacheDBHelper getInstance(Context context) {
        if (HttpCacheDBHelper.instance == null)
            HttpCacheDBHelper.instance = new HttpCacheDBHelper(context);
        return HttpCacheDBHelper.instance;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // SQLiteOpenHelper calls onCreate only for a new file, so calling it on every open ensures
        // the table and index exist in an existing file too; IF NOT EXISTS makes the repeats
        // harmless.
        onCreate(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // token is UNIQUE, so inserting an existing token makes insert fail and return -1 instead
        // of replacing the row.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + CACHE_TABLE_NAME + " (" + COLUMN_ID + " Integer primary KEY, " + COLUMN_TOKEN + " text UNIQUE, " + COLUMN_CONTENT_TYPE + " text," +
                COLUMN_CONTENT + " text, " +COLUMN_REDIRECT + " text, " +
                COLUMN_INVALIDATE_AT + " text)");
        db.execSQL("CREATE INDEX IF NOT EXISTS token_index ON " + CACHE_TABLE_NAME + " (" + COLUMN_TOKEN + ")");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
                          final int newVersion) {
        // Only the step up to version 8 is scripted; upgrades that start at version 8 or above do
        // nothing here.
        if ((oldVersion < newVersion) && (oldVersion < 8)) {
            // The whole raw script is read into one string with line breaks kept; execSQL runs a
            // single statement, so the script must hold just one.
            try (BufferedReader buffreader = new BufferedReader(new InputStreamReader(cnx.getResources().openRawResource(R.raw.httpcachedb_update)))) {
                String line;
                StringBuilder text = new StringBuilder();
                while (( line = buffreader.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                }
                db.execSQL(text.toString());
                Log.d(TAG, "Database was successfully updated");
            } catch (IOException e) {
                Log.e(TAG, e.getLocalizedMessage());
            } catch (SQLiteException sqle) {
                Log.e(TAG, sqle.getLocalizedMessage());
            }
        }
    }

    @Override
    public void onDowngrade(final SQLiteDatabase db, final int oldVersion,
                            final int newVersion) {
        // Overriding the default, which throws on downgrade, lets an open at a lower version just
        // log and go on.
        Log.d(TAG, "Downgrade is not supported");
    }

    public Long insertCache(HttpCacheEntry entry, int TTL_hours) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_CONTENT, entry.getContent());
        contentValues.put(COLUMN_REDIRECT, entry.getRedirect());
        contentValues.put(COLUMN_CONTENT_TYPE, entry.getType());
        contentValues.put(COLUMN_TOKEN, entry.getToken());
        Calendar invalidateAt = Calendar.getInstance();
        // Example: at 10:00, a TTL of 5 stores 15:00, and a TTL of 0 or -3 stores 12:00; adding
        // hours rolls over into the next day when needed.
        if (TTL_hours > 0) {
            invalidateAt.add(Calendar.HOUR_OF_DAY, TTL_hours);
        } else {
            invalidateAt.add(Calendar.HOUR_OF_DAY, DEFAULT_TTL);
        }
        contentValues.put(COLUMN_INVALIDATE_AT, dateFormatToString(invalidateAt.getTime()));
        // insert returns the new rowid, or -1 on failure such as a duplicate token, and that value
        // is also set on the entry.
        Long lastInsertedID = db.insert(CACHE_TABLE_NAME, null, contentValues);
        entry.setId(lastInsertedID);
        return lastInsertedID;
    }

    public HttpCacheEntry getCache(Long id) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The id is concatenated into the SQL, so a null id produces "id=null", which matches no
        // row.
        Cursor res = db.rawQuery("select * from " + CACHE_TABLE_NAME + " where id=" + id + " ", null);
        HttpCacheEntry entry=null;
        if (res.getCount() > 0) {
            res.moveToFirst();
            entry = Cursor2HttpCacheEntry(res);
            // A row whose expiry is before now is deleted and reported as a miss; a null expiry,
            // which comes from unparseable text, never expires.
            if ((entry.getInvalidate_at() != null) && (entry.getInvalidate_at().before(Calendar.getInstance().getTime()))) {
                deleteCache(entry.getId());
                entry = null;
            }
        }
        res.close();
        return entry;
    }

    public HttpCacheEntry getCache(String token,String contentType) {
        SQLiteDatabase db = this.getReadableDatabase();
        // String.valueOf turns a null token or type into the text "null", so such a query only
        // matches rows stored with that literal text.
        Cursor res = db.rawQuery("select * from " + CACHE_TABLE_NAME + " where " + COLUMN_TOKEN + "=? AND " +
                COLUMN_CONTENT_TYPE + "=?", new String[]{String.valueOf(token), String.valueOf(contentType)});
        HttpCacheEntry entry=null;
        if (res.getCount() > 0) {
            res.moveToFirst();
            entry = Cursor2HttpCacheEntry(res);
            // Expired rows are removed as part of this read, the same as in the lookup by id.
            if ((entry.getInvalidate_at() != null) && (entry.getInvalidate_at().before(Calendar.getInstance().getTime()))) {
                deleteCache(entry.getId());
                entry = null;
            }
        }
        res.close();
        return entry;
    }

    /**
     * Columns are looked up by name, so the mapping works with select * whatever the column order.
     */
    private HttpCacheEntry Cursor2HttpCacheEntry(Cursor res) {
        HttpCacheEntry entry = new HttpCacheEntry();
        entry.setId(res.getLong(res.getColumnIndex(COLUMN_ID)));
        entry.setToken(res.getString(res.getColumnIndex(COLUMN_TOKEN)));
        entry.setContent(res.getString(res.getColumnIndex(COLUMN_CONTENT)));
        entry.setRedirect(res.getString(res.getColumnIndex(COLUMN_REDIRECT)));
        entry.setType(res.getString(res.getColumnIndex(COLUMN_CONTENT_TYPE)));
        entry.setInvalidate_at(stringToDateFormat(res.getString(res.getColumnIndex(COLUMN_INVALIDATE_AT))));
        return entry;
    }

    private String dateFormatToString(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATETIME_FORMAT);
        return dateFormat.format(date);
    }

    /**
     * Returns null and logs an error when the text does not parse; a null string would make parse
     * throw instead of returning null.
     */
    private Date stringToDateFormat(String s) {
        SimpleDateFormat format = new SimpleDateFormat(DATETIME_FORMAT);
        Date mDate = null;
        try {
            mDate = format.parse(s);
        } catch (ParseException e) {
            s = e.getMessage();
            if (s == null) {
                s = "stringToDateFormat: ParseException";
            }
            Log.e(HttpCacheDBHelper.class.toString(), s);
        }
        return mDate;
    }

    /**
     * Returns the number of rows deleted, which is 0 when the id is absent.
     */
    public Integer deleteCache(Long idCacheEntry) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(CACHE_TABLE_NAME, " " + COLUMN_ID + " = ? ",
                new String[]{Long.toString(idCacheEntry)});
    }

    public void deleteAllCache( ) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every row but keeps the table and index.
        db.execSQL("delete from "+ CACHE_TABLE_NAME);
    }

    /**
     * Because token is unique, this removes at most one row, whatever its content type.
     */
    public Integer deleteCache(String token) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(CACHE_TABLE_NAME, " " + COLUMN_TOKEN + " = ? ",
                new String[]{token});
    }

    /**
     * Lists every row id as a string, expired rows included, since no expiry check is made here;
     * on an empty table moveToFirst leaves the cursor after the last row, so the list comes back
     * empty.
     */
    public ArrayList<String> getAllIds() {
        ArrayList<String> array_list = new ArrayList<String>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select * from " + CACHE_TABLE_NAME, null);
        res.moveToFirst();
        while (res.isAfterLast() == false) {
            array_list.add(res.getString(res.getColumnIndex(COLUMN_ID)));
            res.moveToNext();
        }
        res.close();
        return array_list;
    }
}
