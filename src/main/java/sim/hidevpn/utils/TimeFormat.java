/*
 * Formats a count of seconds as a clock string or as a pluralized day count.
 */
package sim.hidevpn.utils;

import android.content.Context;

import java.util.Locale;

import sim.hidevpn.R;

public final class TimeFormat {

    public static String formatDuration(int duration) {
        int sec = duration % 60;
        int min = (duration / 60) % 60;
        // Hours wrap at 24, so 90061 seconds gives 01:01:01.
        int hour = (duration / 3600) % 24;
        return String.format(Locale.US, "%02d:%02d:%02d", hour, min, sec);
    }

    public static String formatDays(Context context, int duration) {
        // Days are truncated, so 86399 seconds gives 0 days.
        int day = (duration / 86400);
        return PluralUtils.formatPlural(day, context.getString(R.string.day),
                context.getString(R.string.day23),
                context.getString(R.string.days));
    }
}
