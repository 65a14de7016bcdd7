/*
 * Response handler that forwards results to a wrapped listener. On a 404 error it calls
 * owner.createUserForDevice with the stored device token and passes the same listener, in place of
 * reporting the 404.
 */
package jp.drareza.android.api.user;

import jp.drareza.android.api.ApiResponseHandler;
import jp.drareza.android.api.AppPreferences;

import org.apache.http.Header;
import org.json.JSONObject;

final class UserCreateFallbackCallback extends ApiResponseHandler {

    private UserAttributes owner;
    private final ApiResponseHandler listener;
    private final String deviceToken;

    UserCreateFallbackCallback(UserAttributes owner, AppPreferences storage,
            ApiResponseHandler listener, String deviceToken) {
        super(storage);
        this.owner = owner;
        this.listener = listener;
        this.deviceToken = deviceToken;
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers,
            JSONObject response) {
        if (listener != null) {
            listener.onSuccess(statusCode, headers, response);
        }
    }

    @Override
    public final void onError(int statusCode, String errorResponse) {
        // Only 404 is rerouted. Other statuses reach listener, or are dropped when it is null.
        if (statusCode == 404) {
            owner.createUserForDevice(deviceToken, listener);
        } else {
            if (listener != null) {
                listener.onError(statusCode, errorResponse);
            }
        }
    }

}
