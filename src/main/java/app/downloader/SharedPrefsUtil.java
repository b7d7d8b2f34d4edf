/*
 * Stores objects as Java-serialized, Base64 text in the private preferences file named SpTool and
 * reads maps back the same way. The download task classes use it to keep their running and
 * completed maps beyond the process.
 */
package app.downloader;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

public final class SharedPrefsUtil {
    /**
     * Created lazily from the first context passed in and then shared by every later call,
     * whatever context that call passes.
     */
    public static SharedPreferences prefs;

    public static <K extends Serializable, V extends Serializable> void saveMap(Context context, String key, Map<K, V> map) {
        // Any failure is only printed, so the caller cannot tell whether the map was stored.
        try {
            saveObject(context, key, map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Stores the object Java-serialized and Base64-encoded under the given key. */
    public static void saveObject(Context context, String key, Object obj) throws IOException {
        // A null object writes nothing, so the previous value under the key stays.
        if (obj != null) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(obj);
            // loadMap decodes with the same flag.
            String encoded = new String(Base64.encode(byteArrayOutputStream.toByteArray(), Base64.DEFAULT));
            byteArrayOutputStream.close();
            objectOutputStream.close();
            if (prefs == null) {
                prefs = context.getSharedPreferences("SpTool", Context.MODE_PRIVATE);
            }
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(key, encoded);
            // apply writes to disk asynchronously, while the in-memory preferences see the new
            // value at once.
            edit.apply();
        }
    }

    public static <K extends Serializable, V extends Serializable> Map<K, V> loadMap(Context context, String key) {
        Map<K, V> map = null;
        try {
            if (prefs == null) {
                prefs = context.getSharedPreferences("SpTool", Context.MODE_PRIVATE);
            }
            String encoded = prefs.getString(key, "");
            // A missing key yields the empty default and the method returns null, as it also does
            // on any decode or deserialization failure.
            if (!TextUtils.isEmpty(encoded)) {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(Base64.decode(encoded.getBytes(), Base64.DEFAULT));
                ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
                // The cast is unchecked; wrong key or value types show up only when the entries
                // are used.
                map = (Map) objectInputStream.readObject();
                byteArrayInputStream.close();
                objectInputStream.close();
            }
            return map;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
