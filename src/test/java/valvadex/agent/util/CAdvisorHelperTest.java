/*
 * Tests CAdvisorHelper's per-second rates from counter samples and its reading of cgroup v1 files,
 * proc/stat and per-process net/dev under a temp host_path_prefix. listContainersExCache yields
 * one ContainerStat per cached container summary, in cache order. A listener records cache
 * changes, and perf values for ids no longer cached are dropped.
 */
package valvadex.agent.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvadex.agent.Configure;
import valvadex.agent.model.ContainerSpec;
import valvadex.agent.model.ContainerStat;
import valvadex.agent.model.ContainerSummary;
import valvadex.lang.H2;

class CAdvisorHelperTest {

    @Test
    void ratesArePerSecond() {
        CAdvisorHelper h = CAdvisorHelper.getInstance();
        // Samples are (time ms, value): from (1000, 100) to (3000, 500) gives 400 over 2 s, so 200
        // per second.
        h.putPerfTimeDiff(1000, "s1", "rx", 100);
        assertEquals(0f, h.getPerfFloatContainerId("s1", "rx"));     // no rate from one sample
        h.putPerfTimeDiff(3000, "s1", "rx", 500);
        assertEquals(200f, h.getPerfFloatContainerId("s1", "rx"));
        // A drop from 500 to 10 reads as a restart and yields 0, not a negative rate.
        h.putPerfTimeDiff(5000, "s1", "rx", 10);                     // the counter restarted
        assertEquals(0f, h.getPerfFloatContainerId("s1", "rx"));
    }

    @Test
    void readsCgroupV1AndGivesNoStatWithoutAFolder(@TempDir Path root) throws Exception {
        // cpuacct.usage is in nanoseconds. cpuacct.stat counts 10 ms ticks: 150 user ticks give
        // 1.5e9 ns. A limit near Long.MAX_VALUE counts as unlimited, and the conmon scope's 4096
        // is not used for c1. blkio reads are summed over devices (4096 + 1024 = 5120), and the
        // Total line is not added.
        String[][] files = {
            {"cpuacct/kubepods/pod1/crio-c1v1.scope/cpuacct.usage", "2500000000"},
            {"cpuacct/kubepods/pod1/crio-c1v1.scope/cpuacct.stat", "user 150\nsystem 50"},
            {"memory/kubepods/pod1/crio-c1v1.scope/memory.limit_in_bytes", "9223372036854771712"},
            {"memory/kubepods/pod1/crio-conmon-c1v1.scope/memory.limit_in_bytes", "4096"},
            {"blkio/kubepods/pod1/crio-c1v1.scope/blkio.throttle.io_service_bytes", "8:0 Read 4096\n8:0 Write 512\n8:16 Read 1024\nTotal 5632"},
            // Both containers of the pod share the pod's network.
            {"memory/kubepods/pod1/crio-c1v1.scope/cgroup.procs", "7"},
            {"memory/kubepods/pod1/c3v1/cgroup.procs", "7"}};
        for (String[] f : files) {
            Path p = root.resolve("sys/fs/cgroup/" + f[0]);
            Files.createDirectories(p.getParent());
            Files.writeString(p, f[1] + "\n");
        }
        Files.createDirectories(root.resolve("proc/7/net"));
        // The ticks sum to 100+0+100+700+100 = 1000, which at 10 ms each gives the expected 10 000
        // 000 000 ns of system CPU.
        Files.writeString(root.resolve("proc/stat"), "cpu  100 0 100 700 100 0 0 0 0 0\n");
        Files.writeString(root.resolve("proc/7/net/dev"), "  eth0: 1 1 0 0 0 0 0 0 1 1 0 0 0 0 0 0\n");
        // gone has no cgroup folder, so its stat comes back null. c3 lists the same process 7, yet
        // the assertions expect network only on c1's stat.
        ContainerSummary c1 = new ContainerSummary(), gone = new ContainerSummary(), c3 = new ContainerSummary();
        c1.id = "c1v1";
        gone.id = "c2gone";
        c3.id = "c3v1";
        c1.podUid = c3.podUid = "pod1";

        Configure conf = Configure.getInstance();
        String oldPrefix = conf.host_path_prefix;
        conf.host_path_prefix = root.toString();
        CAdvisorHelper h = CAdvisorHelper.getInstance();
        ContainerSummary[] oldSpecs = h.getContainerSpecCache();
        List<ContainerSummary[]> seen = new ArrayList<ContainerSummary[]>();
        CAdvisorHelper.ContainerInfoListener listener = seen::add;
        h.addContainerInfoListener(listener);
        // A perf value for an id that is never cached; it must be gone once the cache is set.
        h.putPerf("left", "memory", 5L);
        List<ContainerStat> stats = new ArrayList<ContainerStat>();
        try {
            h.setContainerSpecCache(new ContainerSummary[]{c1, gone, c3});
            // seen ends with one entry, so the null call neither replaces the cache nor notifies
            // listeners.
            h.setContainerSpecCache(null);                          // not known: the last cache stays
            h.listContainersExCache(new H2<ContainerSpec, ContainerStat>() {
                public void process(ContainerSpec cs, ContainerStat st) {
                    stats.add(st);
                }
            });
        } finally {
            conf.host_path_prefix = oldPrefix;
            // The listener is taken out of the private listeners list so that later cache changes
            // do not reach seen.
            Field listeners = CAdvisorHelper.class.getDeclaredField("listeners");
            listeners.setAccessible(true);
            ((List<?>) listeners.get(h)).remove(listener);
            h.setContainerSpecCache(oldSpecs);
        }
        assertEquals(1, seen.size());
        ContainerStat st = stats.get(0);
        assertEquals(2500000000L, st.cpustats.cpuUsage.totalUsage);
        assertEquals(1500000000L, st.cpustats.cpuUsage.usageUsermode);   // ticks of 10 ms
        assertEquals(10000000000L, st.cpustats.systemCpuUsage);
        assertNull(st.memstats.limit);                                  // unlimited
        assertEquals(5120, st.getTotalBlkio().read.ioServiceBytesRecursive);
        assertNull(st.pressure);
        assertNotNull(st.network);
        // The stats follow cache order: c1, gone, c3.
        assertNull(stats.get(1));
        assertNull(stats.get(2).network);
        assertEquals(0, h.getPerfLongContainerId("left", "memory")); // dropped: not cached any more
    }
}
