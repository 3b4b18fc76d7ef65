package valvadex.util;

/** Agent clock: the system clock corrected by the offset learned from the server's time sync. */
public class DateUtil {
    public static final DateTimeHelper helper = new DateTimeHelper();

    private static volatile long offset;

    /** Epoch ms corrected to the server's clock. */
    public static long currentTime() {
        return System.currentTimeMillis() + offset;
    }

    public static long now() {
        return currentTime();
    }

    /** The uncorrected system clock. */
    public static long systime() {
        return System.currentTimeMillis();
    }

    public static String timestamp() {
        return helper.datetime(currentTime());
    }

    /**
     * Adopts serverTime as the current time. minDiffMs is the least change of offset (ms) worth
     * applying, so small jitter does not move the clock.
     */
    public static void setServerTime(long serverTime, int minDiffMs) {
        long d = serverTime - System.currentTimeMillis();
        if (Math.abs(d - offset) >= minDiffMs)
            offset = d;
    }
}
