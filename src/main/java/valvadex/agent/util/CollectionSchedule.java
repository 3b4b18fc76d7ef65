/*
 * Paces a loop to multiples of a changeable interval, polling the clock with naps of at most 100
 * until it crosses a boundary newer than the last one returned.
 */
package valvadex.agent.util;

import java.util.function.IntSupplier;
import java.util.function.LongConsumer;
import java.util.function.LongSupplier;

import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

/** Returns each wall-clock collection boundary at most once; a clock jumping backwards resets the reference. */
public final class CollectionSchedule {
    private final IntSupplier interval;
    private final LongSupplier clock;
    private final LongConsumer sleeper;
    private long lastBoundary;
    private long lastObserved;

    public CollectionSchedule(IntSupplier interval) {
        this(interval, DateUtil::currentTime, ThreadUtil::sleep);
    }

    public CollectionSchedule(IntSupplier interval, LongSupplier clock, LongConsumer sleeper) {
        this.interval = interval;
        this.clock = clock;
        this.sleeper = sleeper;
        this.lastObserved = clock.getAsLong();
        this.lastBoundary = align(lastObserved, interval.getAsInt());
    }

    /**
     * Example with interval 5000: created at 12345 the reference is 10000, so a call at 12345
     * sleeps min(100, 2655) and retries; at 15001 it returns 15000. If the clock then reads 9000,
     * the reference drops to 5000 and the next return is 10000. The interval must be positive, as
     * floorMod throws on zero.
     */
    public long awaitNext() {
        while (true) {
            long now = clock.getAsLong();
            int step = interval.getAsInt();
            long boundary = align(now, step);
            if (now < lastObserved) {
                lastBoundary = boundary;
            }
            lastObserved = now;
            if (boundary > lastBoundary) {
                lastBoundary = boundary;
                return boundary;
            }
            sleeper.accept(Math.min(100L, step - Math.floorMod(now, step)));
        }
    }

    public static long align(long time, long interval) {
        return time - Math.floorMod(time, interval);
    }
}
