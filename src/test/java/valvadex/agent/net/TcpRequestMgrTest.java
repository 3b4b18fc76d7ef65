package valvadex.agent.net;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import valvadex.agent.Configure;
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
    }

    @Test
    void fullQueueSpillsToOfflineBufferThenDrops() {
        conf.net_send_queue1_size = 1;
        conf.net_send_buffer_enabled = true;
        conf.net_send_buffer_max_mb = 1;
        TcpRequestMgr mgr = new TcpRequestMgr(conf);
        byte[] big = new byte[600 * 1024];

        assertTrue(mgr.tryAdd((byte) 0, false, 1, (short) 1, new byte[10]));
        assertTrue(mgr.tryAdd((byte) 0, false, 1, (short) 1, big));
        // The second big pack evicts the first from the 1 MB buffer.
        assertTrue(mgr.tryAdd((byte) 0, false, 1, (short) 1, big));
        assertFalse(mgr.tryAdd((byte) 0, false, 1, (short) 1, new byte[2 * 1024 * 1024]));
        assertEquals(1, mgr.sendDropped);
        assertEquals(1, mgr.offlineBuffer.getDroppedByCapacity());

        CounterPack1 cp = new CounterPack1();
        mgr.logSelf(cp);
        assertEquals(2, cp.pack_dropped);
    }

    @Test
    void disabledBufferDropsAsSoonAsTheQueueIsFull() {
        conf.net_send_queue1_size = 1;
        conf.net_send_buffer_enabled = false;
        TcpRequestMgr mgr = new TcpRequestMgr(conf);

        assertTrue(mgr.tryAdd((byte) 0, false, 1, (short) 1, new byte[10]));
        assertFalse(mgr.tryAdd((byte) 0, false, 1, (short) 1, new byte[10]));
        assertEquals(1, mgr.sendDropped);
    }
}
