package valvadex.agent.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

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
import valvadex.lang.value.FloatValue;

class CAdvisorHelperTest {

    @Test
    void gettersConvertStoredTypesAndRatesArePerSecond() {
        CAdvisorHelper h = CAdvisorHelper.getInstance();
        h.putPerf("s1", "cpu", Integer.valueOf(0));                 // the placeholder for missing stats
        h.putPerf("s1", "throttled_periods", new FloatValue(7.9f));
        h.putPerf("s1", "state", 'r');
        h.putPerf("s1", "memory", 5L);
        h.putPerf("s1", "memory", (Long) null);                     // a null usage reads as absent
        assertEquals(0f, h.getPerfFloatContainerId("s1", "cpu"));
        assertEquals(7, h.getPerfLongContainerId("s1", "throttled_periods"));
        assertEquals('r', h.getPerfCharContainerId("s1", "state"));
        assertFalse(h.internContainerMetrics("s1").containsKey("memory"));

        h.putPerfTimeDiff(1000, "s1", "rx", 100);
        assertEquals(0f, h.getPerfFloatContainerId("s1", "rx"));     // no rate from one sample
        h.putPerfTimeDiff(3000, "s1", "rx", 500);
        assertEquals(200f, h.getPerfFloatContainerId("s1", "rx"));
        h.putPerfTimeDiff(5000, "s1", "rx", 10);                     // the counter restarted
        assertEquals(0f, h.getPerfFloatContainerId("s1", "rx"));
    }

    @Test
    void readsCgroupV1AndGivesNoStatWithoutAFolder(@TempDir Path root) throws Exception {
        String[][] files = {
            {"cpuacct/kubepods/pod1/c1v1/cpuacct.usage", "2500000000"},
            {"cpuacct/kubepods/pod1/c1v1/cpuacct.stat", "user 150\nsystem 50"},
            {"memory/kubepods/pod1/c1v1/memory.limit_in_bytes", "9223372036854771712"},
            {"blkio/kubepods/pod1/c1v1/blkio.throttle.io_service_bytes", "8:0 Read 4096\n8:0 Write 512\n8:16 Read 1024\nTotal 5632"}};
        for (String[] f : files) {
            Path p = root.resolve("sys/fs/cgroup/" + f[0]);
            Files.createDirectories(p.getParent());
            Files.writeString(p, f[1] + "\n");
        }
        Files.createDirectories(root.resolve("proc"));
        Files.writeString(root.resolve("proc/stat"), "cpu  100 0 100 700 100 0 0 0 0 0\n");
        ContainerSummary c1 = new ContainerSummary(), gone = new ContainerSummary();
        c1.id = "c1v1";
        gone.id = "c2gone";

        Configure conf = Configure.getInstance();
        String oldPrefix = conf.host_path_prefix;
        conf.host_path_prefix = root.toString();
        CAdvisorHelper h = CAdvisorHelper.getInstance();
        List<ContainerSummary[]> seen = new ArrayList<ContainerSummary[]>();
        h.addContainerInfoListener(seen::add);
        List<ContainerStat> stats = new ArrayList<ContainerStat>();
        try {
            h.setContainerSpecCache(new ContainerSummary[]{c1, gone});
            h.setContainerSpecCache(null);                          // not known: the last cache stays
            h.listContainersExCache(new H2<ContainerSpec, ContainerStat>() {
                public void process(ContainerSpec cs, ContainerStat st) {
                    stats.add(st);
                }
            });
        } finally {
            conf.host_path_prefix = oldPrefix;
            h.setContainerSpecCache(new ContainerSummary[0]);
        }
        assertEquals(2, seen.size());
        ContainerStat st = stats.get(0);
        assertEquals(2500000000L, st.cpustats.cpuUsage.totalUsage);
        assertEquals(1500000000L, st.cpustats.cpuUsage.usageUsermode);   // ticks of 10 ms
        assertEquals(10000000000L, st.cpustats.systemCpuUsage);
        assertNull(st.memstats.limit);                                  // unlimited
        assertEquals(5120, st.getTotalBlkio().read.ioServiceBytesRecursive);
        assertNull(st.pressure);
        assertNull(stats.get(1));
    }
}
