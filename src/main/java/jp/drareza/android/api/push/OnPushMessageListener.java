/*
 * Callback receiving a push message's id, title and body text.
 */
package jp.drareza.android.api.push;

public interface OnPushMessageListener {

    void onMessage(String pushId, String title, String message);

}
