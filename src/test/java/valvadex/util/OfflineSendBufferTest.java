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
