/*
 * Turns each incoming GCM message intent into a notification and a broadcast scoped to this
 * package. It reads the push id, title and message from the extras by their PushApi keys. It
 * builds a notification whose tap opens the app's launch activity with all the original extras. It
 * then resends the three values plus the notification id as
 * jp.drareza.android.push.RECEIVE_MESSAGE.
 */
package jp.drareza.android.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.drareza.android.api.push.PushApi;

/**
 * GCMのメッセージ(com.google.android.c2dm.intent.RECEIVE)を受け取り、通知を出して
 * jp.drareza.android.push.RECEIVE_MESSAGEをアプリに送る
 */
public class GCMReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String pushId = intent.getStringExtra(PushApi.KEY_PUSH_ID);
        String title = intent.getStringExtra(PushApi.KEY_PUSH_TITLE);
        String message = intent.getStringExtra(PushApi.KEY_PUSH_MESSAGE);
        // The current time, truncated to int, is both the notification id and the PendingIntent
        // request code. Messages that arrive in different milliseconds get separate notifications
        // and intents; two in the same millisecond share them, and the later one replaces the
        // earlier.
        int notificationId = (int) System.currentTimeMillis();

        //タップでアプリの起動Activityを開く
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Copies every extra of the GCM intent, so the launched activity sees the same push keys.
        launch.putExtras(intent);
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .build();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(notificationId, notification);

        Intent received = new Intent("jp.drareza.android.push.RECEIVE_MESSAGE");
        // setPackage limits delivery to receivers in this app.
        received.setPackage(context.getPackageName());
        received.putExtra(PushApi.KEY_PUSH_ID, pushId);
        received.putExtra(PushApi.KEY_PUSH_TITLE, title);
        received.putExtra(PushApi.KEY_PUSH_MESSAGE, message);
        received.putExtra("notificationId", notificationId);
        context.sendBroadcast(received);
    }
}
