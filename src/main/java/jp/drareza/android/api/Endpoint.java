/*
 * Fixed catalogue of API endpoints, each pairing a path template with its HTTP method. The ":name"
 * segments are placeholders that ApiUtils.fillPathParams fills from the payload.
 */
package jp.drareza.android.api;

public enum Endpoint {

    PING                ("/ping", HttpMethod.GET),
    DATE                ("/date", HttpMethod.GET),
    PUSH_OPEN           ("/push/:pushId/open", HttpMethod.POST),
    USER_CREATE         ("/user", HttpMethod.POST),
    USER_GET            ("/user/:userId", HttpMethod.GET),
    USER_UPDATE         ("/user/:userId", HttpMethod.PUT),
    USER_DEVICE_CREATE  ("/user/:userId/device", HttpMethod.POST),
    /**
     * Both userId and deviceId must be in the payload, or filling the path throws.
     */
    USER_DEVICE_UPDATE  ("/user/:userId/device/:deviceId", HttpMethod.PUT);

    private final String path;

    private final HttpMethod method;

    Endpoint(String aPath, HttpMethod aMethod) {
        path = aPath;
        method = aMethod;
    }

    public String getPath() {
        return path;
    }

    public HttpMethod getMethod() {
        return method;
    }
}
