/*
 * Immutable log record with a level, a text and a creation time, rendered as one time-of-day line.
 */
package sim.hidevpn.connection.model;

import java.util.Calendar;
import java.util.Locale;

public class LogEntry {
    public final int level;
    public final String message;
    public final long timestamp;

    public LogEntry(int level, String message) {
        // Stamped at construction, so the time shown is when the entry was created, not when it is
        // displayed.
        this.timestamp = System.currentTimeMillis();
        this.level = level;
        this.message = message;
    }

    @Override
    public String toString() {
        String output;
        // Each call formats from its own Calendar, so entries can be formatted on several threads.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);

        // Levels 1 and 2 get WARNING and ERROR labels; %tT.%tL prints hours, minutes, seconds and
        // milliseconds, e.g. "09:05:03.042 | ERROR: text".
        switch (level) {
            case 1:
                output = String.format(Locale.US, "%tT.%tL | WARNING: %s", calendar, calendar, message);
                break;

            case 2:
                output = String.format(Locale.US, "%tT.%tL | ERROR: %s", calendar, calendar, message);
                break;

            default:
                output = String.format(Locale.US, "%tT.%tL | %s", calendar, calendar, message);
                break;
        }
        return output;
    }
}
