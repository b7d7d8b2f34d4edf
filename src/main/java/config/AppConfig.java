package config;

/**
 * App-wide constants.
 */
public final class AppConfig {
    /** Notification channel of the download service. */
    public static final String DOWNLOAD_CHANNEL_ID = "download";
}
