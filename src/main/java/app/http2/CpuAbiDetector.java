package app.http2;

import android.os.Build;

public final class CpuAbiDetector {
    // "arm64" or "arm32" for ARM devices, otherwise the ABI name itself (e.g. "x86_64").
    public static String getAbi() {
        String abi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
        if (abi.startsWith("arm64")) {
            return "arm64";
        }
        if (abi.startsWith("armeabi")) {
            return "arm32";
        }
        return abi;
    }
}
