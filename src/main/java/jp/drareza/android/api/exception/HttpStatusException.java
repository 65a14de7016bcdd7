/*
 * An IOException that also carries an HTTP status code, set at construction and read back through
 * getStatusCode.
 */
package jp.drareza.android.api.exception;

import java.io.IOException;

public final class HttpStatusException extends IOException {

    private int statusCode;

    public HttpStatusException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public final int getStatusCode() {
        return this.statusCode;
    }

}
