/*
 * Static helper giving the current system time in epoch milliseconds.
 */
package com.el.core.util;

import java.time.Instant;

public final class TimeUtil {

    private TimeUtil() {
    }

    public static long toEpochMilli() {
        return Instant.now().toEpochMilli();
    }

}
