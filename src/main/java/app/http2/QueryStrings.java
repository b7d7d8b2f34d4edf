package app.http2;

import java.util.Map;

public final class QueryStrings {
    // "k=v&k2=v2" in the map's order; values are used as they are (they come from a URL already)
    public static String build(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(entry.getKey()).append("=").append(entry.getValue());
        }
        return sb.toString();
    }
}
