/*
 * Hands a successful response's status code, all response headers and body text to the request's
 * listener's handleSuccess when run, on the Handler thread the request posts it to.
 */
package jp.drareza.android.api;

import org.apache.http.Header;

final class ResponseNotifier implements Runnable {

    private final int statusCode;

    private final Header[] headers;

    private final String body;

    private SignedApiRequest request;

    ResponseNotifier(SignedApiRequest request, int statusCode, Header[] headers, String body) {
        this.request = request;
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
    }

    @Override
    public void run() {
        this.request.listener.handleSuccess(this.statusCode, this.headers, this.body);
    }
}
