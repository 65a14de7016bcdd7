/*
 * Handles the SDK's push broadcast by reading push id, title, message and notification id from the
 * extras and passing them to PushApi.handleMessage, but only while the app is in the foreground.
 */
package jp.drareza.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.drareza.android.api.ApiUtils;
import jp.drareza.android.api.push.PushApi;

class MessageReceiver extends BroadcastReceiver{
    private DrarezaSDK sdk;

    MessageReceiver(DrarezaSDK sdk){
        this.sdk=sdk;
    }

    public void onReceive(Context context,Intent intent){
        String pushId=intent.getExtras().getString("x-pmb-push-id");
        String title=intent.getExtras().getString("title");
        String message=intent.getExtras().getString("message");
        // getInt gives 0 when the notificationId extra is missing, while missing string extras
        // come back null.
        int notificationId=intent.getExtras().getInt("notificationId");

        //アプリがフォアグランドの状態のときのみ表示する
        if(ApiUtils.isAppInForeground(context)){
            PushApi api=sdk.getPushApi();
            api.handleMessage(context.getApplicationContext(),pushId,title,message,notificationId);
        }
    }
}
