/*
 * Missing or non-numeric params read as 0 through d and i, and i truncates d's value toward zero.
 */
package backend;

import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

/** One request the backend received: form, query and multipart text fields in params, uploaded files, a JSON body. */
public class Call {
    public final String method, host, path;
    public final Map<String, String> headers, params = new HashMap<>();
    public final Map<String, byte[]> files = new HashMap<>();
    public JSONObject json;

    Call(String method, String host, String path, Map<String, String> headers) {
        this.method = method;
        this.host = host;
        this.path = path;
        this.headers = headers;
    }

    public String s(String key) { return params.getOrDefault(key, ""); }

    public int i(String key) { return (int) d(key); }

    public double d(String key) {
        try {
            return Double.parseDouble(s(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public String toString() { return method + " " + host + "/" + path + " " + params + (json == null ? "" : " " + json); }
}
