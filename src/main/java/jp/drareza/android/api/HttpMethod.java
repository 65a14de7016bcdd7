/*
 * HTTP verbs whose toString gives the upper-case verb name.
 */
package jp.drareza.android.api;

public enum HttpMethod {

    GET ("GET"),
    POST ("POST"),
    PUT ("PUT"),
    DELETE ("DELETE");

    private final String value;

    HttpMethod(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return this.value;
    }

    /**
     * Case-insensitive lookup: "put" gives PUT, an unknown verb gives null, and a null argument
     * throws.
     */
    public static HttpMethod fromString(String value) {
        for (HttpMethod enumValue : HttpMethod.values()) {
            if (value.toUpperCase().equals(enumValue.toString()))
                return enumValue;
        }
        return null;
    }
}
