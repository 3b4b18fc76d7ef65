package valvadex.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Bounded FIFO for several producers and consumers. */
public class RequestQueue<T> {
    private final LinkedBlockingQueue<T> queue;

    public RequestQueue(int capacity) {
        queue = new LinkedBlockingQueue<>(capacity);
    }

    /** False when the queue is full; the item is then not kept. */
    public boolean put(T item) {
        return queue.offer(item);
    }

    /** Waits at most timeoutMs; null on timeout. */
    public T get(long timeoutMs) {
        try {
            return queue.poll(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }
}
