// Stand-in for an outside network-time library (an NTP-synchronised clock), which is not served here.
package time.sync.clock.provider;

import java.util.Date;

/**
 * The network-synchronised clock of the session times (Times.syncTime): ready once an offset to
 * the device clock is known. No time source is set up in this app, so it stays not ready and the
 * sessions carry the device time alone.
 */
public class SyncedTime {
    private static Long offset;

    public static boolean isReady() {
        return offset != null;
    }

    public static Date getDate() {
        return new Date(System.currentTimeMillis() + offset);
    }
}
