/*
 * Thin wrappers over ShortcutManager's pin calls, which exist from Android 8.0. requestPin passes
 * no callback intent, so the app gets no notice when the user accepts.
 */
package compat;

import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

/**
 * Pinned home-screen shortcuts (Android 8.0 and later).
 */
public final class ShortcutApi {
    public static boolean isPinSupported(ShortcutManager shortcutManager) {
        return shortcutManager.isRequestPinShortcutSupported();
    }

    public static void requestPin(ShortcutManager shortcutManager, ShortcutInfo info) {
        shortcutManager.requestPinShortcut(info, null);
    }
}
