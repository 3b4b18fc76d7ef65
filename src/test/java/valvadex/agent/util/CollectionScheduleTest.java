package valvadex.agent.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CollectionScheduleTest {
    private final long[] now = { 12_300 };
    private final List<Long> sleeps = new ArrayList<>();
    private final CollectionSchedule schedule = new CollectionSchedule(() -> 5000, () -> now[0], ms -> {
        sleeps.add(ms);
        now[0] += ms;
    });

    @Test
    void eachBoundaryIsReturnedOnceInShortSleeps() {
        // The boundary in progress (10 000) is skipped: the first one is the next.
        assertEquals(15_000, schedule.awaitNext());
        assertEquals(20_000, schedule.awaitNext());
        assertTrue(sleeps.stream().allMatch(ms -> ms > 0 && ms <= 100));
        assertEquals(100L, sleeps.get(0));
    }

    @Test
    void clockJumpingBackAdoptsTheCurrentBoundary() {
        assertEquals(15_000, schedule.awaitNext());
        now[0] = 7_100;
        // Without the reset it would wait for 20 000; it returns the boundary after 5 000.
        assertEquals(10_000, schedule.awaitNext());
    }
}
