/*
 * Runs three counter tasks in turn against one KubeNodePack, with host files read from a fixture
 * folder and container states taken from a preset spec cache. It then checks the node fields the
 * tasks fill and the CounterPack1 they queue. The helper prefix, the container spec cache and the
 * dropped-send count are shared singleton state. Each is saved first and restored in the finally
 * block, so later tests see the old values even when a task throws.
 */
package valvadex.agent.counter.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.lang.reflect.Field;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.task.facade.ValvadexNodeHelper;
import valvadex.agent.model.ContainerSummary;
import valvadex.agent.net.QueuedPacks;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.agent.util.CAdvisorHelper;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.KubeNodePack;

class NodeCounterPackTest {

    @Test
    void theTasksFillOneNodePackAndSendTheDroppedCount() throws Exception {
        // The old prefix is read through reflection so it can be put back after the run.
        Field prefix = ValvadexNodeHelper.class.getDeclaredField("prefix");
        prefix.setAccessible(true);
        Object oldPrefix = prefix.get(null);
        ContainerSummary[] oldSpecs = CAdvisorHelper.getInstance().getContainerSpecCache();
        long oldDropped = TcpRequestMgr.getInstance().sendDropped;
        ValvadexNodeHelper.setPrefix(Paths.get(getClass().getResource("/node-fixture").toURI()).toString());
        ContainerSummary running = new ContainerSummary();
        running.id = "c1";
        running.state = 'r';
        running.image = "shop/web:2";
        ContainerSummary exited = new ContainerSummary();
        exited.id = "c2";
        exited.state = 'e';
        KubeNodePack node = new KubeNodePack();
        node.pcode = 7;
        node.oid = 8;
        try {
            CAdvisorHelper.getInstance().setContainerSpecCache(new ContainerSummary[] { running, exited });
            // Draining with a zero wait removes packs left from earlier runs, so they can't be
            // taken for this run's CounterPack1.
            QueuedPacks.drain(0);
            // The queued CounterPack1 must carry this value as pack_dropped.
            TcpRequestMgr.getInstance().sendDropped = 3;
            // in CounterExecutingManager's order, on one pack
            for (ICounterTask task : new ICounterTask[] { new AgentInfo(), new SysInfo(), new ContainerPods() }) {
                task.process(node);
            }
        } finally {
            TcpRequestMgr.getInstance().sendDropped = oldDropped;
            prefix.set(null, oldPrefix);
            CAdvisorHelper.getInstance().setContainerSpecCache(oldSpecs);
        }
        assertEquals(2, node.fields.getInt("cpu_cores"));
        // mem_total is in bytes: 8046544 * 1024 = 8239661056.
        assertEquals(8046544L * 1024, node.fields.getLong("mem_total"));
        // Both summaries count toward container_count. The asserts expect state 'r' to count as
        // running and 'e' as terminated.
        assertEquals(2, node.fields.getInt("container_count"));
        assertEquals(1, node.fields.getInt("container_running"));
        assertEquals(1, node.fields.getInt("container_terminated"));

        CounterPack1 cp = null;
        // drain waits up to 2000 ms. The loop keeps the last CounterPack1 it sees and skips other
        // pack types.
        for (AbstractPack p : QueuedPacks.drain(2000)) {
            cp = p instanceof CounterPack1 ? (CounterPack1) p : cp;
        }
        assertNotNull(cp);
        assertEquals(3, cp.pack_dropped);
        // pcode and oid come from the node pack the tasks filled.
        assertEquals(7, cp.pcode);
        assertEquals(8, cp.oid);
    }
}
