/*
 * Attaches one throwable as suppressed to another. It calls Throwable.addSuppressed by reflection
 * when the SDK level is unknown or at least 19, and defers to the parent implementation below 19.
 * The nested holder reads the SDK level once, also by reflection, so this code still loads where
 * android.os.Build is absent.
 */
package app.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import checks.NullChecks;
import platform.PlatformImplementation;

/**
 * 兼容
 * ~API 19
 */
public class SuppressingThrowableStrategy extends PlatformImplementation {

    @Override
    public final void addSuppressed(Throwable cause, Throwable exception) {
        NullChecks.checkArgumentNotNull(cause, "cause");
        NullChecks.checkArgumentNotNull(exception, "exception");
        // 未知版本（非 Android）或 API 19 及以上时通过反射调用
        boolean useReflection = SdkVersionHolder.sdkInt == null || SdkVersionHolder.sdkInt.intValue() >= 19;
        if (!useReflection) {
            super.addSuppressed(cause, exception);
            return;
        }
        try {
            // Any exception from the lookup or the invoke is swallowed, so this method itself does
            // not throw on that path.
            Method addSuppressed = Throwable.class.getDeclaredMethod("addSuppressed", Throwable.class);
            addSuppressed.invoke(cause, exception);
        } catch (Exception ignored) {}
    }

    public static final class SdkVersionHolder {
        public static final Integer sdkInt;

        static {
            Integer num;
            try {
                final Field field = Class.forName("android.os.Build$VERSION").getField("SDK_INT");
                final Object value = field.get(null);
                num = value instanceof Integer ? (Integer) value : null;
            } catch (Throwable e) {
                num = null;
            }
            final Integer i = num;
            // A zero, negative or non-Integer value, or a failed read, becomes null, and
            // addSuppressed treats null as the reflection path.
            sdkInt = (i != null && i.intValue() > 0) ? i : null;
        }
    }
}
