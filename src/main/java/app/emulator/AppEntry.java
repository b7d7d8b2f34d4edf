/*
 * Holds one selectable emulator: the package and activity that would open the file, plus the label
 * and icon shown in the list.
 */
package app.emulator;

import android.graphics.drawable.Drawable;

public final class AppEntry {
    public String packageName;
    public String activityName;
    public String label;
    public Drawable icon;

    public AppEntry(String packageName, String activityName, String label, Drawable icon) {
        this.activityName = activityName;
        this.packageName = packageName;
        this.label = label;
        this.icon = icon;
    }
}
