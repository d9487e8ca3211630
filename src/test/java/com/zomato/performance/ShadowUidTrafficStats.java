package com.zomato.performance;

import android.net.TrafficStats;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Host part: the per-uid traffic counters a device keeps, which Robolectric answers with -1. */
@Implements(TrafficStats.class)
public class ShadowUidTrafficStats {
    public static long rxBytes;
    public static long txBytes;

    @Implementation
    protected static long getUidRxBytes(int uid) {
        return rxBytes;
    }

    @Implementation
    protected static long getUidTxBytes(int uid) {
        return txBytes;
    }
}
