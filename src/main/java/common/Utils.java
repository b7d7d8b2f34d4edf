package common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.math.BigInteger;

public final class Utils {
    /** An MRP icon's name: the decimal AppId written in base 32 (lower case). */
    public static String appIdToName(String appId) {
        return new BigInteger(appId).toString(32);
    }

    /** The clipboard's first item as text, or null when there is none. */
    public static String getClipboardText(Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = cm.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return null;
        }
        CharSequence text = clip.getItemAt(0).coerceToText(context);
        return text == null ? null : text.toString();
    }
}
