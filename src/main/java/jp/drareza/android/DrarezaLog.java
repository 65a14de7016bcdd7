/*
 * Wraps Android logging under the single tag "Drareza", writing nothing unless the static switch
 * is on and the platform reports the tag loggable at that level. Exceptions become one info line
 * per stack frame, and HTTP request or response headers are dumped one per line between separator
 * lines.
 */
package jp.drareza.android;

import android.util.Log;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public class DrarezaLog {
    /**
     * Set through DrarezaSDK.setDebugMode; every method checks it first, so while it is false no
     * Log call is made.
     */
    public static boolean enabled = false;

    public static void errorLog(String message) {
        if (enabled) {
            if (Log.isLoggable("Drareza", Log.ERROR)) {
                // String.valueOf turns a null message into the text "null" instead of passing null
                // to Log.
                Log.e("Drareza", String.valueOf(message));
            }
        }
    }

    public static void log(String message) {
        if (enabled) {
            if (Log.isLoggable("Drareza", Log.INFO)) {
                Log.i("Drareza", String.valueOf(message));
            }
        }
    }

    public static void debug(Exception e) {
        if (!enabled) {
            return;
        }

        log(e.getMessage());
        for (StackTraceElement element : e.getStackTrace()) {
            // A frame prints like "Foo.java line:42 method:a.b.Foo.run"; the line number is
            // negative when the frame carries no line information.
            log(element.getFileName() + " line:" + String.valueOf(element.getLineNumber()) + " method:" + element.getClassName() + "." + element.getMethodName());
        }
    }

    public static void dumpRequestHeader(HttpRequestBase request) {
        if (!enabled) {
            return;
        }

        log("=======================");
        Header[] headers = request.getAllHeaders();
        log(request.getRequestLine().getMethod());
        log(request.getRequestLine().getUri());
        for (int i = 0; i < headers.length; i++) {
            log("    " + headers[i].getName() + ":" + headers[i].getValue());
        }
        log("=======================");
    }

    public static void dumpResponseHeader(HttpResponse response) {
        if (!enabled) {
            return;
        }

        log("=======================");
        Header[] headers = response.getAllHeaders();
        log(String.valueOf(response.getStatusLine().getStatusCode()));
        for (int i = 0; i < headers.length; i++) {
            log("    " + headers[i].getName() + ":" + headers[i].getValue());
        }
        log("=======================");
    }
}
