package valvadex.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class OfflineSendBufferTest {

    @Test
    void expiredEntriesAreDroppedByAgeOnPoll() {
        OfflineSendBuffer<String> b = new OfflineSendBuffer<>(1000, 100);
        assertTrue(b.add("old", 10, 0));
        assertTrue(b.add("young", 10, 500));
        assertEquals("young", b.poll(1200));
        assertNull(b.poll(1200));
        assertEquals(1, b.getDroppedByAge());
        assertEquals(0, b.getDroppedByCapacity());
    }

    @Test
    void oldestEntriesAreEvictedToMakeRoom() {
        OfflineSendBuffer<String> b = new OfflineSendBuffer<>(60_000, 10);
        b.add("a", 4, 0);
        b.add("b", 4, 1);
        assertTrue(b.add("c", 4, 2));
        assertEquals(1, b.getDroppedByCapacity());
        assertEquals("b", b.poll(3));
        assertEquals("c", b.poll(3));
        assertNull(b.poll(3));
    }

    @Test
    void zeroLimitsAndOversizedItemsAreRefusedWithoutCounting() {
        OfflineSendBuffer<String> noAge = new OfflineSendBuffer<>(0, 100);
        OfflineSendBuffer<String> noBytes = new OfflineSendBuffer<>(1000, 0);
        assertFalse(noAge.add("x", 1, 0));
        assertFalse(noBytes.add("x", 1, 0));

        OfflineSendBuffer<String> b = new OfflineSendBuffer<>(1000, 10);
        b.add("kept", 5, 0);
        assertFalse(b.add("huge", 11, 0));
        assertEquals("kept", b.poll(0));
        assertEquals(0, b.getDroppedByCapacity() + noAge.getDroppedByCapacity() + noBytes.getDroppedByAge());
    }

    @Test
    void lowerLimitEvictsWhatIsHeld() {
        OfflineSendBuffer<String> b = new OfflineSendBuffer<>(1000, 100);
        b.add("a", 40, 0);
        b.add("b", 40, 0);
        b.setLimit(1000, 50);
        assertEquals(1, b.getDroppedByCapacity());
        assertEquals("b", b.poll(0));
        b.add("c", 10, 0);
        b.setLimit(0, 0);
        assertNull(b.poll(0));
        assertEquals(2, b.getDroppedByCapacity());
    }
}
