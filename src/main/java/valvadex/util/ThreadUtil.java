package valvadex.util;

public class ThreadUtil {
    /** Sleeps without a checked exception; an interrupt just ends the sleep early. */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
