package co.velrezo.cms_common.logcat;

/**
 * Log levels from the most to the least verbose. Log compares ordinals, so the order matters, and
 * the names are the values stored by the log level preference.
 */
public enum LogcatLogLevel {
    V, D, I, W, E
}
