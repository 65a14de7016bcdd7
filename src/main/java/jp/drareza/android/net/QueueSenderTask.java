/*
 * Drains the offline queue using its own HTTP client. Each pass dequeues one request, and a send
 * that completes marks its row status 2. An IOException waits a second, then returns the row to
 * status 0 with its count raised, so it can be picked up again. Any other exception is only
 * logged. The loop ends, and the client's connection manager is shut down, when dequeue returns
 * null because the queue is empty or the network is down.
 */
package jp.drareza.android.net;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.IOException;

import jp.drareza.android.DrarezaLog;

import org.apache.http.HttpVersion;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public final class QueueSenderTask implements Runnable {

    private final AbstractHttpClient httpClient;
    private final OfflineQueueDatabase queue;
    /**
     * Cleared when dequeue returns null, which ends the loop after the client is shut down.
     */
    private boolean running;

    public QueueSenderTask(OfflineQueueDatabase queue) {
        running = true;
        this.queue = queue;
        BasicHttpParams params = new BasicHttpParams();
        // Connect and read timeouts are both 10 seconds, so a stalled server surfaces as an
        // IOException and takes the retry path below.
        HttpConnectionParams.setSocketBufferSize(params, 4096);
        HttpConnectionParams.setSoTimeout(params, 10000);
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        httpClient = new DefaultHttpClient(params);
    }

    @Override
    public final void run() {
        while (running) {
            QueuedRequest request = queue.dequeue();
            if (request == null) {
                running = false;
            } else {
                try {
                    // Reaching the next line means execute returned without throwing. That alone
                    // counts as sent, and the row is marked status 2.
                    request.execute(httpClient);

                    int id = request.getQueueId();
                    SQLiteDatabase db = queue.getWritableDatabase();
                    db.beginTransaction();
                    try {
                        ContentValues values = new ContentValues();
                        values.put("status", Integer.valueOf(2));
                        db.update("tbl_queue", values, "_id=?",
                                new String[] { String.valueOf(id) });
                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        DrarezaLog.debug(e);
                    } finally {
                        db.endTransaction();
                    }
                } catch (IOException e) {
                    try {
                        // Without this pause, a row that keeps failing would be resent at once,
                        // because resetting it makes it eligible for dequeue again.
                        Thread.sleep(1000L);
                    } catch (InterruptedException ex) {
                    }
                    int id = request.getQueueId();
                    synchronized (queue.lock) {
                        SQLiteDatabase db = queue.getWritableDatabase();
                        db.beginTransaction();
                        try {
                            Cursor cursor = db
                                    .query("tbl_queue",
                                            new String[] { "_id", "count" },
                                            "status=?", new String[] { "1" },
                                            null, null, "_id ASC", "1");
                            int rc = 0;
                            if (cursor != null) {
                                if (cursor.getCount() > 0) {
                                    cursor.moveToFirst();
                                    ContentValues values = new ContentValues();
                                    values.put("status", Integer.valueOf(0));
                                    values.put("count",
                                            Integer.valueOf(cursor.getInt(1) + 1));
                                    // The update only matches while this request's row is still
                                    // status 1. The transaction is committed only when exactly one
                                    // row changed; otherwise the reset and count bump are rolled
                                    // back. Example: a row with count 2 that fails again goes back
                                    // to status 0 with count 3.
                                    rc = db.update("tbl_queue",
                                            values,
                                            "_id=? AND status=?",
                                            new String[] { String.valueOf(id),
                                                    "1" });
                                }
                                cursor.close();
                                if (rc == 1) {
                                    db.setTransactionSuccessful();
                                }
                            }
                        } catch (Exception ex) {
                            DrarezaLog.debug(ex);
                        } finally {
                            db.endTransaction();
                        }
                    }
                    Log.e(getClass().getSimpleName(), "Exception:" + e.getMessage());
                    Log.e(getClass().getSimpleName(), "Retry!");
                } catch (Exception e) {
                    Log.e(getClass().getSimpleName(), "Exception:" + e.getClass().getName());
                    Log.e(getClass().getSimpleName(), "Exception:" + e.getMessage());
                }
            }
            if (!running) {
                httpClient.getConnectionManager().shutdown();
            }
        }
    }
}
