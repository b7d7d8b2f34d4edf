/*
 * A two-tap cache clear where mode selects the folder: 0 cleans XlVmrpActivity.vmrpLocalDir, and
 * any other value cleans MrpUtils.getTmpDir. In both branches the first tap shows a warning and
 * stamps fragment.lastUpdateTime. A second tap within 2000 ms cleans the folder, shows its new
 * size as the summary, and confirms with a toast. Because the timestamp lives on the fragment, a
 * tap on one cache preference followed quickly by a tap on another clears the second folder
 * without a warning of its own.
 */
package listeners;

import android.widget.Toast;

import androidx.preference.Preference;

import java.io.File;

import app.main.MrpUtils;
import net.dallevan.mrpstore.Activity.MoreSettingsActivity;
import net.dallevan.mrpstore.MyApplication;
import net.dallevan.vmrp.XlVmrpActivity;
import app.files.FileUtils;

public final class ClearCacheListener implements Preference.OnPreferenceClickListener {
    public final MoreSettingsActivity.MoreSettingsFragment settings;
    public final int mode;

    public ClearCacheListener(MoreSettingsActivity.MoreSettingsFragment settings, int mode) {

        this.mode = mode;
        this.settings = settings;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Starts as 0MB, so a failed size read leaves that text in the summary.
        String usedSize = "0MB";
        switch (this.mode) {
            case 0: {
                MoreSettingsActivity.MoreSettingsFragment fragment = this.settings;
                long now = System.currentTimeMillis();

                // The cache is only cleared by a second tap within 2 seconds
                if (now - fragment.lastUpdateTime > 2000L) {
                    Toast.makeText(fragment.getContext(), "再次点击清理缓存", Toast.LENGTH_LONG).show();
                    // Only the warning tap moves the timestamp, so repeated fast taps after a
                    // clear keep clearing.
                    fragment.lastUpdateTime = now;
                } else {
                    File file = XlVmrpActivity.vmrpLocalDir;
                    FileUtils.clean(file.getAbsolutePath());
                    StringBuilder builder = new StringBuilder();
                    builder = builder.append("已使用: ");
                    try {
                        usedSize = FileUtils.formatSize(FileUtils.getSize(file));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    preference.setSummary(builder.append(usedSize).toString());
                    Toast.makeText(fragment.getContext(), "已清理缓存", Toast.LENGTH_LONG).show();
                }
                return true;
            }
            default: {
                MoreSettingsActivity.MoreSettingsFragment fragment = this.settings;
                long now = System.currentTimeMillis();

                // The cache is only cleared by a second tap within 2 seconds
                if (now - fragment.lastUpdateTime > 2000L) {
                    Toast.makeText(fragment.getContext(), "再次点击清理缓存", Toast.LENGTH_LONG).show();
                    fragment.lastUpdateTime = now;
                } else {
                    // The folder is cleaned through its path string, while its size is read from a
                    // fresh lookup of the same directory.
                    FileUtils.clean(MrpUtils.getTmpDir(MyApplication.context).getAbsolutePath());
                    StringBuilder builder = new StringBuilder();
                    builder = builder.append("已使用: ");
                    try {
                        File file = MrpUtils.getTmpDir(MyApplication.context);
                        usedSize = FileUtils.formatSize(FileUtils.getSize(file));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    preference.setSummary(builder.append(usedSize).toString());
                    Toast.makeText(fragment.getContext(), "已清理缓存", Toast.LENGTH_LONG).show();
                }
                return true;
            }
        }
    }
}
