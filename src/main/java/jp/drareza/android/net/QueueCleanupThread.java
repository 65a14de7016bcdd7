/*
 * Background thread that prunes the offline queue while holding its lock. It deletes handed-out
 * rows created more than ten days ago and every sent row, and if the table is then empty it drops
 * and recreates it.
 */
package jp.drareza.android.net;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.drareza.android.DrarezaLog;

final class QueueCleanupThread extends Thread {

    private OfflineQueueDatabase queue;

    QueueCleanupThread(OfflineQueueDatabase queue) {
        this.queue = queue;
    }

    @Override
    public final void run() {
        synchronized (queue.lock) {
            SQLiteDatabase db = queue.getWritableDatabase();
            db.beginTransaction();
            try {
                // ten days ago
                long dt = System.currentTimeMillis() - 864000000L;
                db.delete("tbl_queue", "created<? AND status=?",
                        new String[] { String.valueOf(dt), "1" });
                db.delete("tbl_queue", "status=?", new String[] { "2" });
                Cursor cursor = null;
                if ((cursor = db.rawQuery("select count(_id) from tbl_queue;",
                        null)) != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        if (cursor.getInt(0) == 0) {
                            db.execSQL("DROP TABLE IF EXISTS tbl_queue;");
                            queue.onCreate(db);
                        }
                    }
                    cursor.close();
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                DrarezaLog.debug(e);
            } finally {
                db.endTransaction();
            }
        }
    }
}
