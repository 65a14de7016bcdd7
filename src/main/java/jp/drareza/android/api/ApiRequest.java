/*
 * Describes one API call for the network layer: path and HTTP method from an Endpoint, the JSON
 * body as payload, and a header map that starts empty.
 */
package jp.drareza.android.api;

import java.util.HashMap;
import java.util.Map;

import jp.drareza.android.net.RequestSpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiRequest implements RequestSpec {
    private String path;

    private HttpMethod method = HttpMethod.GET;
    private JSONObject body;
    /**
     * Package-visible so classes in this package can add headers; getHeaders returns this same
     * map.
     */
    Map headers;

    public ApiRequest(Endpoint paramEndpoint, JSONObject paramJSONObject) {
        this.body = paramJSONObject;
        this.headers = new HashMap();

        this.path = paramEndpoint.getPath();
        this.method = paramEndpoint.getMethod();
    }

    @Override
    final public String getPath() {
        // Fills path parameters from a copy of the body via ApiUtils.fillPathParams, so the stored
        // template stays unchanged; if the copy fails to parse, the unfilled template is returned.
        String path = this.path;
        try {
            JSONObject localJSONObject = new JSONObject(this.body.toString());
            path = ApiUtils.fillPathParams(path, localJSONObject);
        } catch (JSONException localJSONException) {
        }
        return path;
    }

    @Override
    final public HttpMethod getMethod() {
        return this.method;
    }

    @Override
    final public String getPayload() {
        return this.body.toString();
    }

    @Override
    final public Map getHeaders() {
        return this.headers;
    }
}
