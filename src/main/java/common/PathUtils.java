package common;

import java.io.File;

public final class PathUtils {
    /**
     * The folder an MRP unpacks into beside itself: its name without the extension ("game.mrp" ->
     * "<parentDir>/game"), or with "_unpack" added when the name has none.
     */
    public static String unpackDir(String parentDir, String mrpFileName) {
        int dot = mrpFileName.lastIndexOf('.');
        String name = dot > 0 ? mrpFileName.substring(0, dot) : mrpFileName + "_unpack";
        return parentDir + File.separator + name;
    }
}
