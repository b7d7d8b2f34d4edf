package app.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Header fields of one HTTP message. Parsed from a raw request header ("GET /p HTTP/1.1\r\nName: v..."): the request
 * line gives method and path, each later line a field whose name is stored lower-cased. An empty string gives no
 * fields (a response fills map itself, in the order the fields are to be written).
 */
public final class HttpHeaders {
    public final Map<String, String> map = new LinkedHashMap<>();
    public String method, path;

    public HttpHeaders(String raw) {
        String[] lines = raw.split("\n");
        String[] requestLine = lines[0].trim().split(" ");
        if (requestLine.length >= 2) {
            method = requestLine[0];
            path = requestLine[1];
        }
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0)
                map.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
        }
    }
}
