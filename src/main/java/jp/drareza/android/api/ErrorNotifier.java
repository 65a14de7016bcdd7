package jp.drareza.android.api;

final class ErrorNotifier implements Runnable {

    private final int statusCode;

    private final String message ;

    private ApiRequest2 request;

    ErrorNotifier(ApiRequest2 request, int statusCode, String message) {
        this.request = request;
        this.statusCode = statusCode;
        this.message = message;
    }

    @Override
    public void run() {
        this.request.listener.onError(this.statusCode, this.message);
    }
}
