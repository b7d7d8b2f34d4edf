/*
 * Static helpers with no shared state: a free local port, hiding the soft keyboard, system
 * properties read by reflection, the screen size in a download path, a DCIM screenshot check, and
 * plain HTTP POST and stream copying.
 */
package app.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ActivityUtils {

    // A port the system reports free right now.
    public static int findFreePort() {
        // Port 0 lets the system choose; the socket closes on return, so the port is only known
        // free at that moment and may be taken before LocalServer binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            // Wrapped unchecked, so callers such as MrpViewTask have no checked exception to
            // handle.
            throw new RuntimeException(e);
        }
    }

    public static void hideKeyboard(Activity activity) {
        // Hiding needs a window token from a focused view; with nothing focused the call is
        // skipped.
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static void hideKeyboard(Activity activity, List<? extends View> views) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Needs no focus: each listed view's own window token is used.
        for (View view : views) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean isMiui() {
        // Any non-empty MIUI version name counts as MIUI.
        return getSystemProperty("ro.miui.ui.version.name").length() != 0;
    }

    public static boolean isModelNameAvailable() {
        return getModelName().length() != 0;
    }

    // The marketing name some vendors set beside Build.MODEL; "" when there is none.
    public static String getModelName() {
        return getSystemProperty("ro.product.marketname");
    }

    private static String getSystemProperty(String key) {
        try {
            // SystemProperties is not in the public SDK, so get(String) is found by reflection and
            // invoked as a static method (null receiver).
            Object value = Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, key);
            return value == null ? "" : value.toString().trim();
        } catch (Exception e) {
            // Any lookup or call failure reads as an unset property, so callers test only for an
            // empty string.
            return "";
        }
    }

    // Downloads are kept under mythroad/MrpStore<WxH>/, so the path tells the screen size ("240x320"); else null.
    public static String getScr(String mrpPath) {
        // The first match wins: ".../MrpStore240x320/game.mrp" gives "240x320". The pattern is
        // compiled on every call.
        Matcher matcher = Pattern.compile("MrpStore(\\d+x\\d+)").matcher(mrpPath);
        return matcher.find() ? matcher.group(1) : null;
    }

    // Screenshots go to DCIM when the device keeps its own screenshots there.
    public static boolean prefersDcim() {
        // True only when <external storage>/DCIM/Screenshots exists as a folder; a plain file of
        // that name doesn't count.
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + File.separator + "Screenshots").isDirectory();
    }

    public static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // POST with output enabled, so callers write a body to getOutputStream() before reading
        // the reply.
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        return connection;
    }

    /**
     * Only the input file is closed here; out stays open for the caller.
     */
    public static void copyFileTo(File file, OutputStream out) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
    }

    public static String readResponse(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // The whole reply is held in memory and decoded as UTF-8. HttpURLConnection's
            // getInputStream throws for status 400 and above.
            return out.toString("UTF-8");
        }
    }
}
