/*
 * Handles taps on a preference that clears the temp_apk external files directory. The first tap
 * only shows a warning and stamps the time on the fragment. A second tap within 2000 ms empties
 * the folder, shows its recomputed size as the summary, and confirms with a toast. Returning true
 * marks the click as handled.
 */
package listeners;

import android.widget.Toast;

import androidx.preference.Preference;

import java.io.File;

import net.dallevan.mrpstore.Activity.MoreSettingsActivity;
import net.dallevan.mrpstore.MyApplication;
import app.files.FileUtils;

public final class ClearApkCacheListener implements Preference.OnPreferenceClickListener {
    public final MoreSettingsActivity.MoreSettingsFragment settings;

    public ClearApkCacheListener(MoreSettingsActivity.MoreSettingsFragment settings) {

        this.settings = settings;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        MoreSettingsActivity.MoreSettingsFragment fragment = this.settings;
        long now = System.currentTimeMillis();

        // The cache is only cleared by a second tap within 2 seconds
        if (now - fragment.lastUpdateTime > 2000L) {
            Toast.makeText(fragment.getContext(), "再次点击清理缓存", Toast.LENGTH_LONG).show();
            // Only the warning tap updates lastUpdateTime, so another fast tap after a clear
            // clears again. The timestamp is shared with other listeners on the same fragment.
            fragment.lastUpdateTime = now;
        } else {
            File file = MyApplication.context.getExternalFilesDir("temp_apk");
            FileUtils.clean(file.getAbsolutePath());
            StringBuilder builder = new StringBuilder();
            builder = builder.append("已使用: ");
            String usedSize;
            try {
                file = MyApplication.context.getExternalFilesDir("temp_apk");
                // Any failure while measuring the folder leaves the summary showing 0MB.
                usedSize = FileUtils.formatSize(FileUtils.getSize(file));
            } catch (Exception e) {
                e.printStackTrace();
                usedSize = "0MB";
            }
            preference.setSummary(builder.append(usedSize).toString());
            Toast.makeText(fragment.getContext(), "已清理缓存", Toast.LENGTH_LONG).show();
        }
        return(true);
    }
}
