package app.server;

/**
 * Where LocalServer looks for files: webRoot is the asset folder of the page ("vmrp/", "xlVmrp/", ...), set by each
 * caller before it starts a server; localRoot, when set, is a folder searched for paths the web root lacks.
 */
public final class ServerPaths {
    public static String webRoot;
    public static String localRoot;
}
