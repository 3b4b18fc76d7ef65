package valvadex.util;

import java.util.ArrayDeque;

/**
 * Two bounded FIFOs behind one lock. get takes from the first queue while it has items, then from
 * the second. Thread-safe.
 */
public class RequestDoubleQueue<T> {
    private final ArrayDeque<T> q1 = new ArrayDeque<>();
    private final ArrayDeque<T> q2 = new ArrayDeque<>();
    private int cap1;
    private int cap2;

    public RequestDoubleQueue(int cap1, int cap2) {
        setCapacity(cap1, cap2);
    }

    /** New limits apply to later puts; items already held stay. */
    public synchronized void setCapacity(int cap1, int cap2) {
        this.cap1 = cap1;
        this.cap2 = cap2;
    }

    /** False when the first queue is full. */
    public synchronized boolean put1(T item) {
        return put(q1, cap1, item);
    }

    /** False when the second queue is full. */
    public synchronized boolean put2(T item) {
        return put(q2, cap2, item);
    }

    private boolean put(ArrayDeque<T> q, int cap, T item) {
        if (q.size() >= cap)
            return false;
        q.add(item);
        notifyAll();
        return true;
    }

    /** Waits at most timeoutMs; null on timeout. */
    public synchronized T get(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (q1.isEmpty() && q2.isEmpty()) {
            long wait = end - System.currentTimeMillis();
            if (wait <= 0)
                return null;
            try {
                wait(wait);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return q1.isEmpty() ? q2.poll() : q1.poll();
    }
}
