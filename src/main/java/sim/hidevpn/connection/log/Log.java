/*
 * Keeps an in-memory, bounded log for the whole process in a concurrent queue, so any thread may
 * write to it. Every append builds a LogEntry, trims the oldest entry when the queue is over its
 * limit, and posts a LogRemovedEvent and a LogAddedEvent through EventBusHelper so listeners can
 * mirror the queue. getEntries and dump read the queue for display or export.
 */
package sim.hidevpn.connection.log;

import android.os.Build;

import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import sim.hidevpn.connection.model.LogEntry;
import sim.hidevpn.utils.EventBusHelper;

public class Log {
    private static final int INFO = 0;
    private static final int WARNING = 1;
    private static final int ERROR = 2;
    /**
     * The oldest entries sit at the head; append removes from there and adds at the tail.
     */
    private static ConcurrentLinkedQueue<LogEntry> entries = new ConcurrentLinkedQueue<>();

    public static LinkedList<LogEntry> getEntries() {
        // Returns a copy, so callers such as a list adapter can change it without touching the
        // queue.
        return new LinkedList<>(entries);
    }

    public static void info(String message) {
        append(INFO, message);
    }

    public static void info(String format, Object... args) {
        // Formats with the default locale, unlike deviceInfo and LogEntry, which fix Locale.US.
        append(INFO, String.format(format, args));
    }

    private static void append(int level, String message) {
        // past 1000 entries the oldest one is dropped
        if (entries.size() > 1000) {
            LogEntry entry = entries.remove();
            EventBusHelper.post(new LogRemovedEvent(entry));
        }
        LogEntry logEntry = new LogEntry(level, message);
        entries.add(logEntry);
        EventBusHelper.post(new LogAddedEvent(logEntry));
    }

    public static void warn(String tag, String message) {
        warn(tag, message, null);
    }

    public static void warn(String tag, String message, Throwable throwable) {
        // With a throwable, the message and the throwable's toString are joined with a space;
        // otherwise the message is used as is.
        append(WARNING, throwable == null ? message : String.format("%s %s", message, throwable));
    }

    public static void error(String tag, String message) {
        error(tag, message, null);
    }

    public static void error(String tag, String message, Throwable throwable) {
        append(ERROR, throwable == null ? message : String.format("%s %s", message, throwable));
    }

    public static String dump() {
        StringBuilder result = new StringBuilder();
        // The device header is built at dump time, so its timestamp is the moment of the dump.
        result.append(deviceInfo()).append('\n');
        for (LogEntry entry : entries) {
            result.append(entry).append('\n');
        }
        return result.toString();
    }

    private static LogEntry deviceInfo() {
        return new LogEntry(INFO, String.format(Locale.US, "Running on %s (%s) %s, Android API %d, CPU_ABI %s, ver.%s(%d)",
                Build.MODEL, Build.BOARD, Build.BRAND, Build.VERSION.SDK_INT, Build.CPU_ABI, "5.1", 87));
    }

    public static class LogAddedEvent {
        public final LogEntry entry;

        public LogAddedEvent(LogEntry entry) {
            this.entry = entry;
        }
    }

    public static class LogRemovedEvent {
        public final LogEntry entry;

        public LogRemovedEvent(LogEntry entry) {
            this.entry = entry;
        }
    }
}
