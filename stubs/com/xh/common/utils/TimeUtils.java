// Stand-in for the maker's common module time helpers (com.xh.common.utils).
package com.xh.common.utils;

import java.util.Calendar;

public final class TimeUtils {

    private TimeUtils() {
    }

    /**
     * Local midnight of the day that holds millis, in epoch milliseconds.
     */
    public static long getStartOfDay(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
