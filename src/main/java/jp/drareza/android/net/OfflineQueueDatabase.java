/*
 * Persists API requests in a SQLite table so they can be sent later, and hands them out one at a
 * time. enqueue stores a row with status 0 and count 0. When the device has a network connection,
 * dequeue claims the oldest status-0 row by setting it to 1 and turns it into a request through
 * the shared RequestBuilder. Sent rows get status 2 elsewhere and are pruned by a cleanup thread,
 * which construction starts.
 */
package jp.drareza.android.net;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.drareza.android.DrarezaLog;
import jp.drareza.android.api.ApiUtils;
import jp.drareza.android.api.HttpMethod;

import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineQueueDatabase extends SQLiteOpenHelper {

    private final RequestBuilder requestBuilder;
    private final Context context;

    public OfflineQueueDatabase(Context context, RequestBuilder builder) {
        // This is schema version 1. Raising it makes onUpgrade drop the table, and every queued
        // request with it.
        super(context, "offlineQueue.db", null, 1);
        requestBuilder = builder;
        this.context = context;
        // The lock field's initializer runs after super and before this body, so the cleanup
        // thread started here can already synchronize on it.
        scheduleCleanup();
    }

    public final void onCreate(SQLiteDatabase db) {
        // status holds 0 for waiting, 1 for handed out and 2 for sent, as set by this class,
        // QueueSenderTask and QueueCleanupThread. count is the retry count fed back into the
        // builder.
        db.execSQL("create table tbl_queue ( _id integer primary key autoincrement, "
                + "created numeric not null, "
                + "status integer not null, "
                + "count integer not null, "
                + "path text not null, "
                + "method integer not null, "
                + "headers text, " + "payload text " + ");");
    }

    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS tbl_queue;");
        onCreate(db);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static String toJsonString(Map map) {
        JSONObject json = new JSONObject();
        try {
            for (Object object : map.entrySet()) {
                Map.Entry entry = (Map.Entry) object;
                // putOpt skips entries whose key or value is null, so those headers are not
                // stored. Keys must be Strings or the cast throws.
                json.putOpt((String) entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            DrarezaLog.debug(e);
        }
        return json.toString();
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Map parseHeaders(String headers) {
        Map map = new HashMap();
        try {
            JSONObject json = new JSONObject(headers);
            Iterator iterator = json.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                map.put(key, json.getString(key));
            }
        } catch (JSONException e) {
            DrarezaLog.debug(e);
        }
        return map;
    }

    public final void enqueue(RequestSpec spec) {
        ContentValues values = new ContentValues();
        values.put("status", Integer.valueOf(0));
        values.put("count", Integer.valueOf(0));
        values.put("path", spec.getPath());
        values.put("method", spec.getMethod().toString());
        values.put("payload", spec.getPayload());
        values.put("headers", toJsonString(spec.getHeaders()));
        values.put("created", Long.valueOf(System.currentTimeMillis()));
        synchronized (lock) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                db.insert("tbl_queue", null, values);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                DrarezaLog.debug(e);
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Returns null without touching the table when there is no context or no network. It also
     * returns null when no status-0 row exists or another caller claimed the row first.
     */
    public final QueuedRequest dequeue() {
        boolean isNetworkConnected;
        if (context != null) {
            isNetworkConnected = ApiUtils.isNetworkConnected(context);
        } else {
            isNetworkConnected = false;
        }
        if (!isNetworkConnected) {
            return null;
        }
        QueuedRequest request = null;
        synchronized (lock) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();

            try {
                Cursor cursor = db.query(
                        // table
                        "tbl_queue",
                        new String[] { // columns
                                "_id", "count", "path", "method", "headers",
                                "payload" },
                        "status=?", // where clause
                        new String[] { "0" }, // where Clause Args
                        null, // groupBy
                        null, // having
                        "_id ASC", // orderBy
                        "1"); // limit
                if (cursor != null && cursor.getCount() != 0) {
                    cursor.moveToFirst();
                    int id = cursor.getInt(0);

                    ContentValues values = new ContentValues();
                    values.put("status", Integer.valueOf(1));
                    // The status=? guard makes the claim conditional. If the row is no longer 0,
                    // the update changes zero rows, nothing is built and the transaction is not
                    // committed.
                    if (db.update("tbl_queue", values, "_id=? AND status=?",
                            new String[] { String.valueOf(id), "0" }) == 1) {
                        // Column indices follow the projection above: 0 _id, 1 count, 2 path, 3
                        // method, 4 headers, 5 payload.
                        requestBuilder.setRetryCount(cursor.getInt(1));
                        requestBuilder.setPath(cursor.getString(2));
                        requestBuilder.setMethod(HttpMethod.fromString(cursor
                                .getString(3)));
                        requestBuilder.setHeaders(parseHeaders(cursor
                                .getString(4)));
                        requestBuilder.setBody(cursor.getString(5));
                        requestBuilder.setQueueId(id);
                        request = requestBuilder.build();
                        db.setTransactionSuccessful();
                    }
                    cursor.close();
                }
            } catch (Exception e1) {
                DrarezaLog.debug(e1);
            } finally {
                db.endTransaction();
            }

        }
        return request;
    }

    /**
     * Counts every row whatever its status, so handed-out and sent rows not yet pruned are
     * included. Returns 0 on an error.
     */
    public final long countPending() {
        SQLiteDatabase db = getReadableDatabase();
        long count = 0L;
        try {
            Cursor cursor = null;
            if ((cursor = db.rawQuery("select count(_id) from tbl_queue", null)) != null
                    && cursor.getCount() == 1) {
                cursor.moveToLast();
                count = cursor.getLong(0);
            }
            cursor.close();
        } catch (Exception e) {
            DrarezaLog.debug(e);
        }
        return count;
    }

    public final void scheduleCleanup() {
        new QueueCleanupThread(this).start();
    }

    /**
     * This is the monitor that enqueue, dequeue, QueueCleanupThread and the retry reset in
     * QueueSenderTask synchronize on.
     */
    public final Object lock = new Object();
}
