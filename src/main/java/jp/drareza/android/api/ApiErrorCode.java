/*
 * Integer codes naming the kinds of API failure: encoding, protocol, I/O, and responses with
 * invalid JSON or an invalid signature.
 */
package jp.drareza.android.api;

public class ApiErrorCode {
    public static final int ENCODING_ERROR           = 1;
    public static final int PROTOCOL_ERROR           = 2;
    public static final int IO_ERROR                 = 3;
    public static final int INVALID_JSON_RESPONSE    = 4;
    public static final int INVALID_SIGNATURE_RESPONSE = 5;
}
