package valvadex.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class RequestDoubleQueueTest {

    @Test
    void fullFirstQueueRefusesButSecondStillTakesAndFirstIsServedFirst() {
        RequestDoubleQueue<String> q = new RequestDoubleQueue<>(1, 1);
        assertTrue(q.put1("a"));
        assertFalse(q.put1("b"));
        assertTrue(q.put2("p"));
        assertFalse(q.put2("q"));
        assertEquals("a", q.get(10));
        assertEquals("p", q.get(10));
    }

    @Test
    void getReturnsNullAfterTimeout() {
        RequestDoubleQueue<String> q = new RequestDoubleQueue<>(1, 1);
        long start = System.currentTimeMillis();
        assertNull(q.get(50));
        assertTrue(System.currentTimeMillis() - start >= 45);
    }

    @Test
    void setCapacityChangesLaterPutsOnly() {
        RequestDoubleQueue<String> q = new RequestDoubleQueue<>(2, 1);
        q.put1("a");
        q.put1("b");
        q.setCapacity(1, 1);
        assertFalse(q.put1("c"));
        assertEquals("a", q.get(10));
        assertEquals("b", q.get(10));
        assertTrue(q.put1("c"));
    }
}
