package app.hiddenapps;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.io.File;

import app.http2.DeviceUtils;

/**
 * The emulators the user hid from the chooser: a JSON array of {name, packageName, activityName} in
 * filesDir/hidden_apps.json.
 */
public final class HiddenAppStore {
    public static File hiddenAppsFile(Context context) {
        return new File(context.getFilesDir(), "hidden_apps.json");
    }

    /** The stored list, or an empty one when there is no file or it does not parse; callers may add to it. */
    public static JSONArray hiddenApps(Context context) {
        JSONArray apps = null;
        try {
            String text = DeviceUtils.readTextFile(hiddenAppsFile(context).getPath());
            if (text != null)
                apps = JSON.parseArray(text);
        } catch (Exception ignored) {
        }
        return apps == null ? new JSONArray() : apps;
    }
}
