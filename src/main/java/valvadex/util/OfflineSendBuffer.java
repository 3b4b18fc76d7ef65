package valvadex.util;

import java.util.ArrayDeque;

/**
 * Holds items that found the send queue full, oldest first, limited by age (retainMs) and by the
 * sum of their sizes (maxBytes). A limit of 0 keeps nothing. Thread-safe.
 */
public class OfflineSendBuffer<T> {
    private static class Entry<T> {
        final T item;
        final int size;
        final long time;

        Entry(T item, int size, long time) {
            this.item = item;
            this.size = size;
            this.time = time;
        }
    }

    private final ArrayDeque<Entry<T>> entries = new ArrayDeque<>();
    private long retainMs;
    private long maxBytes;
    private long bytes;
    private long droppedByAge;
    private long droppedByCapacity;

    public OfflineSendBuffer(long retainMs, long maxBytes) {
        setLimit(retainMs, maxBytes);
    }

    /** New limits apply at once: entries over maxBytes are evicted, oldest first. */
    public synchronized void setLimit(long retainMs, long maxBytes) {
        this.retainMs = retainMs;
        this.maxBytes = maxBytes;
        evict(0);
    }

    /**
     * Refuses (false, nothing counted) when a limit is 0 or the item alone is over maxBytes.
     * Otherwise expired entries go first, then the oldest until the item fits.
     */
    public synchronized boolean add(T item, int size, long now) {
        if (retainMs <= 0 || maxBytes <= 0 || size > maxBytes)
            return false;
        expire(now);
        evict(size);
        entries.add(new Entry<T>(item, size, now));
        bytes += size;
        return true;
    }

    /** The oldest entry younger than retainMs, or null; older ones are dropped on the way. */
    public synchronized T poll(long now) {
        expire(now);
        Entry<T> e = entries.poll();
        if (e == null)
            return null;
        bytes -= e.size;
        return e.item;
    }

    private void expire(long now) {
        while (!entries.isEmpty() && now - entries.peek().time >= retainMs) {
            bytes -= entries.poll().size;
            droppedByAge++;
        }
    }

    private void evict(long room) {
        while (!entries.isEmpty() && bytes + room > maxBytes) {
            bytes -= entries.poll().size;
            droppedByCapacity++;
        }
    }

    public synchronized long getDroppedByAge() {
        return droppedByAge;
    }

    public synchronized long getDroppedByCapacity() {
        return droppedByCapacity;
    }
}
