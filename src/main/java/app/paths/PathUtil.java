package app.paths;

public final class PathUtil {
    // Appends separator and name to the builder's path and returns the whole path.
    public static String join(StringBuilder builder, String separator, String name) {
        return builder.append(separator).append(name).toString();
    }
}
