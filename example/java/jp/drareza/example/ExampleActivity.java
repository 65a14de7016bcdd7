/*
 * Connects an Activity's lifecycle to DrarezaSDK. Creation and new intents are passed to the SDK,
 * start and stop bracket the visible period, and the activity registers itself as the push message
 * listener. onMessage then keeps the last message as text.
 */
package jp.drareza.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.drareza.android.DrarezaSDK;
import jp.drareza.android.api.push.OnPushMessageListener;

public class ExampleActivity extends Activity implements OnPushMessageListener {

    /** the last push message received, as "pushId: title / message" */
    public String received;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DrarezaSDK.receiveOnCreate(this);
        DrarezaSDK.setOnPushMessageListener(this, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        DrarezaSDK.start(this);
    }

    @Override
    protected void onStop() {
        DrarezaSDK.stop(this);
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        DrarezaSDK.receiveOnNewIntent(intent, this);
    }

    @Override
    public void onMessage(String pushId, String title, String message) {
        // Each call replaces the previous value; pushId "push-1", title "Hello" and message "Hi"
        // give "push-1: Hello / Hi".
        received = pushId + ": " + title + " / " + message;
    }
}
