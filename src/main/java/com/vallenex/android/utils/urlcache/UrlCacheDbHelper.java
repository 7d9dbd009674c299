package com.vallenex.android.utils.urlcache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.Promise;

import java.util.concurrent.Callable;

/**
 * An SQLite cache of URL responses, keyed by URL. Reads are synchronous; writes are posted to the
 * serial pipeline given, so they run one at a time off the caller's thread. Deleting and clearing
 * are posted at MEDIUM priority, the priority of the puts, so that they keep their order with them.
 */
public class UrlCacheDbHelper extends SQLiteOpenHelper {
    private static final String TAG = UrlCacheDbHelper.class.getSimpleName();

    private static final String DATABASE_NAME = "urlcache.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE = "url_cache";
    private static final String COLUMN_URL = "url";
    private static final String COLUMN_MIME_TYPE = "mime_type";
    private static final String COLUMN_PAYLOAD = "payload";
    private static final String COLUMN_GZIPPED = "gzipped";
    private static final String COLUMN_TIMESTAMP = "timestamp";

    private final Pipeline serialPipeline;

    public UrlCacheDbHelper(Context context, Pipeline serialPipeline) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.serialPipeline = serialPipeline;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + COLUMN_URL + " TEXT PRIMARY KEY, "
                + COLUMN_MIME_TYPE + " TEXT, "
                + COLUMN_PAYLOAD + " BLOB NOT NULL, "
                + COLUMN_GZIPPED + " INTEGER NOT NULL, "
                + COLUMN_TIMESTAMP + " INTEGER NOT NULL)");
    }

    /**
     * The table only holds a cache, so a new version starts it empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /**
     * @return the entry stored for the url, or null if there is none
     */
    public Binary getCachedEntry(String url) {
        Cursor cursor = getReadableDatabase().query(TABLE,
                new String[]{COLUMN_MIME_TYPE, COLUMN_PAYLOAD, COLUMN_GZIPPED, COLUMN_TIMESTAMP},
                COLUMN_URL + " = ?", new String[]{url}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new Binary(cursor.getString(0), cursor.getBlob(1), cursor.getInt(2) != 0, cursor.getLong(3));
        } finally {
            cursor.close();
        }
    }

    /**
     * Stores the entry for the url, replacing any entry it has.
     */
    public void postPut(final String url, final Binary binary, Pipeline.Priority priority) {
        post("put " + url, priority, new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put(COLUMN_URL, url);
                values.put(COLUMN_MIME_TYPE, binary.getMimeType());
                values.put(COLUMN_PAYLOAD, binary.getPayload());
                values.put(COLUMN_GZIPPED, binary.isGzipped() ? 1 : 0);
                values.put(COLUMN_TIMESTAMP, binary.getTimestamp());
                getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        });
    }

    public void postDelete(final String url) {
        post("delete " + url, Pipeline.Priority.MEDIUM, new Runnable() {
            @Override
            public void run() {
                getWritableDatabase().delete(TABLE, COLUMN_URL + " = ?", new String[]{url});
            }
        });
    }

    public void postClearCache() {
        post("clear", Pipeline.Priority.MEDIUM, new Runnable() {
            @Override
            public void run() {
                getWritableDatabase().delete(TABLE, null, null);
            }
        });
    }

    private void post(final String what, Pipeline.Priority priority, final Runnable write) {
        serialPipeline.makePromise(new Callable<Promise<Void>>() {
            @Override
            public Promise<Void> call() throws Exception {
                ItvLog.d(TAG, what);
                write.run();
                return Promise.forValue(null);
            }
        }).poke(priority);
    }
}
