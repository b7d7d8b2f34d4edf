package app.http2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Vendor auto-start settings screens by Build.MANUFACTURER: each value lists "package/class" components or plain
 * packages, tried in order. The tree does not hold the list; it is empty, so every device takes the fallback
 * (app details, then Settings).
 */
public class AutoBootHelper {
    public static Map<String, List<String>> bootComponents = new HashMap<>();
}
