package valvadex.agent.model;

import java.util.Collections;
import java.util.Map;

/**
 * Process counts of the node together with the System.nanoTime() at which they were read.
 */
public final class NodeProcessCounts {
    private final Map<String, Integer> counts;
    private final long capturedNanos;

    public NodeProcessCounts(Map<String, Integer> counts, long capturedNanos) {
        this.counts = counts == null ? Collections.<String, Integer>emptyMap() : Collections.unmodifiableMap(counts);
        this.capturedNanos = capturedNanos;
    }

    /**
     * The counts while they are at most maxAgeNanos old, else an empty map. The age is a
     * difference of nanoTime values, so it stays right across a wrap of the counter.
     */
    public Map<String, Integer> freshCounts(long nowNanos, long maxAgeNanos) {
        if (nowNanos - capturedNanos > maxAgeNanos) {
            return Collections.emptyMap();
        }
        return counts;
    }
}
