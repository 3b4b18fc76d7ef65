/*
 * Checks TcpRequestMgr's add path: how a full queue spills into the offline buffer or drops, and
 * how a settings reload changes the queue size. Two tests build their own manager from the shared
 * Configure. The reload test uses the shared singleton and drains what it added. restore writes
 * the three settings back and runs ConfObserver so the change is applied.
 */
package valvadex.agent.net;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import valvadex.agent.Configure;
import valvadex.io.DataOutputX;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.CounterPack1;

class TcpRequestMgrTest {
    private final Configure conf = Configure.getInstance();
    private final int queue1 = conf.net_send_queue1_size;
    private final boolean enabled = conf.net_send_buffer_enabled;
    private final int maxMb = conf.net_send_buffer_max_mb;

    @AfterEach
    void restore() {
        conf.net_send_queue1_size = queue1;
        conf.net_send_buffer_enabled = enabled;
        conf.net_send_buffer_max_mb = maxMb;
        // Running the observers applies the restored values to anything that reacts to settings
        // changes, including the shared manager resized in the reload test.
        ConfObserver.run();
    }

    @Test
    void fullQueueSpillsToOfflineBufferThenDrops() {
        conf.net_send_queue1_size = 1;
        conf.net_send_buffer_enabled = true;
        conf.net_send_buffer_max_mb = 1;
        TcpRequestMgr mgr = new TcpRequestMgr(conf);
        byte[] big = new byte[600 * 1024];

        // With a queue size of 1, this small pack fills the queue, so later packs must go to the
        // offline buffer.
        assertTrue(mgr.tryAdd((byte) 0, false, 1, (short) 1, new byte[10]));
        assertTrue(mgr.tryAdd((byte) 0, false, 1, (short) 1, big));
        // The second big pack evicts the first from the 1 MB buffer.
        assertTrue(mgr.tryAdd((byte) 0, false, 1, (short) 1, big));
        // A 2 MB pack cannot fit even in an empty 1 MB buffer, so it is refused and counted in
        // sendDropped.
        assertFalse(mgr.tryAdd((byte) 0, false, 1, (short) 1, new byte[2 * 1024 * 1024]));
        assertEquals(1, mgr.sendDropped);
        assertEquals(1, mgr.offlineBuffer.getDroppedByCapacity());

        CounterPack1 cp = new CounterPack1();
        mgr.logSelf(cp);
        // 2 is the refused pack plus the evicted one.
        assertEquals(2, cp.pack_dropped);
    }

    @Test
    void settingsReloadResizesTheQueueForLaterPutsOnly() {
        conf.net_send_buffer_enabled = false;
        TcpRequestMgr mgr = TcpRequestMgr.getInstance();
        byte[] a = DataOutputX.toBytes(new CounterPack1()), b = DataOutputX.toBytes(new CounterPack1());
        // These adds need room in the shared queue at its current size; the buffer is off, so a
        // full queue would refuse them.
        assertTrue(mgr.tryAdd((byte) 0, false, 1, (short) 1, a));
        assertTrue(mgr.tryAdd((byte) 0, false, 1, (short) 1, b));
        conf.net_send_queue1_size = 1;
        ConfObserver.run();
        // After the reload the limit is 1, but the queue already holds at least a and b, so this
        // add is refused.
        assertFalse(mgr.tryAdd((byte) 0, false, 1, (short) 1, a));
        List<byte[]> held = new ArrayList<byte[]>();
        for (TcpRequestMgr.Data d = mgr.queue.get(0); d != null; d = mgr.queue.get(0)) {
            held.add(d.pack);
        }
        // packs queued earlier by others may stand around a and b
        assertTrue(held.indexOf(a) >= 0 && held.indexOf(a) < held.indexOf(b));
        // Once drained, the queue accepts again at the new size.
        assertTrue(mgr.tryAdd((byte) 0, false, 1, (short) 1, a));
        // Removes the pack just added so the shared queue is left empty for later tests.
        mgr.queue.get(0);
    }

    @Test
    void disabledBufferDropsAsSoonAsTheQueueIsFull() {
        conf.net_send_queue1_size = 1;
        conf.net_send_buffer_enabled = false;
        TcpRequestMgr mgr = new TcpRequestMgr(conf);

        assertTrue(mgr.tryAdd((byte) 0, false, 1, (short) 1, new byte[10]));
        // With the buffer disabled, the second pack is dropped as soon as the one-slot queue is
        // full.
        assertFalse(mgr.tryAdd((byte) 0, false, 1, (short) 1, new byte[10]));
        assertEquals(1, mgr.sendDropped);
    }
}
