package valvadex.agent.counter.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import valvadex.agent.net.QueuedPacks;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.KubeNodePack;

class AgentInfoTest {

    @Test
    void eachCycleSendsTheDroppedPackCount() {
        QueuedPacks.drain(0);
        TcpRequestMgr.getInstance().sendDropped = 3;
        KubeNodePack node = new KubeNodePack();
        node.pcode = 7;
        node.oid = 8;
        try {
            new AgentInfo().process(node);
        } finally {
            TcpRequestMgr.getInstance().sendDropped = 0;
        }
        CounterPack1 cp = null;
        for (AbstractPack p : QueuedPacks.drain(2000)) {
            cp = p instanceof CounterPack1 ? (CounterPack1) p : cp;
        }
        assertEquals(3, cp.pack_dropped);
        assertEquals(7, cp.pcode);
        assertEquals(8, cp.oid);
    }
}
