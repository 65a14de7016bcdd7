/*
 * Delivers a failed request's status code and message to that request's listener's onError on
 * whichever thread runs it, which is the Handler thread the request posts it to.
 */
package jp.drareza.android.api;

final class ErrorNotifier implements Runnable {

    private final int statusCode;

    private final String message ;

    private SignedApiRequest request;

    ErrorNotifier(SignedApiRequest request, int statusCode, String message) {
        this.request = request;
        this.statusCode = statusCode;
        this.message = message;
    }

    @Override
    public void run() {
        this.request.listener.onError(this.statusCode, this.message);
    }
}
