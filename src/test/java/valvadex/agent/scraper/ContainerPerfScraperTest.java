/*
 * Copies the node-fixture resource tree into a temp directory and puts two pods in a KubeApiHelper
 * cache, plus a micro agent entry for the first container. ContainerPerfScraper runs twice, with
 * new /proc/stat and cpu.stat readings written between the runs, because the CPU figures come from
 * the change between readings. ContainerPodsV3 then queues container, kube_pod and kube_node_perf
 * TagCountPacks, whose fields are checked. The static and singleton state replaced here by
 * assignment, setters or reflection is put back in finally.
 */
package valvadex.agent.scraper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import io.kubernetes.client.custom.Quantity;
import io.kubernetes.client.openapi.models.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvadex.agent.Configure;
import valvadex.agent.counter.task.ContainerPodsV3;
import valvadex.agent.counter.task.facade.ValvadexNodeHelper;
import valvadex.agent.micro.MicroAgentTable;
import valvadex.agent.model.ContainerSummary;
import valvadex.agent.net.QueuedPacks;
import valvadex.agent.util.CAdvisorHelper;
import valvadex.agent.util.KubeApiHelper;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.KubeNodePack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.FloatValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.LongValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import valvadex.util.StringKeyLinkedMap;

class ContainerPerfScraperTest {
    /**
     * Two 64-character container ids that differ only in their last character; ID1 belongs to pod
     * u1 and ID2 to pod u2.
     */
    static final String ID1 = "0".repeat(61) + "3eb", ID2 = "0".repeat(61) + "3ec";
    /**
     * The cgroup v2 scope directory of ID1 inside the fixture, under its pod's burstable slice;
     * the test writes the second cpu.stat reading there.
     */
    static final String C1 = "sys/fs/cgroup/kubepods.slice/kubepods-burstable.slice/"
            + "kubepods-burstable-pod3f0d2b7e_4444_4000_8000_000000000001.slice/cri-containerd-" + ID1 + ".scope/";

    @TempDir
    Path root;

    /** Copies the fixture tree, so a test can write a second reading into it. */
    static void copyFixture(Path to) throws Exception {
        // Converting the resource URL to a Path requires the fixture to be a plain directory on
        // the default file system.
        Path from = Paths.get(ContainerPerfScraperTest.class.getResource("/node-fixture").toURI());
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // Going through toString lets paths from the source tree resolve against the temp
                // directory.
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t);
                else Files.copy(p, t);
            }
        }
    }

    private static V1Pod pod(String uid, String name, String cname, String id, V1ResourceRequirements res) {
        return new V1Pod().metadata(new V1ObjectMeta().uid(uid).name(name).namespace("shop"))
                .spec(new V1PodSpec().addContainersItem(new V1Container().name(cname).image("img/" + cname).resources(res)))
                .status(new V1PodStatus().phase("Running").addContainerStatusesItem(new V1ContainerStatus().name(cname)
                        .containerID("containerd://" + id).ready(true).restartCount(0)
                        .state(new V1ContainerState().running(new V1ContainerStateRunning()))));
    }

    /**
     * Replaces a declared field, private ones included, through reflection and returns the old
     * value for restoring; target is null for a static field.
     */
    private static Object swap(Class<?> c, Object target, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        Object old = f.get(target);
        f.set(target, value);
        return old;
    }

    private static TagCountPack find(List<TagCountPack> packs, String category, String tag, String value) {
        for (TagCountPack p : packs) {
            // A null tag matches the first pack of the category, as used for the single node pack.
            if (category.equals(p.category) && (tag == null || value.equals(p.getTagString(tag)))) return p;
        }
        throw new AssertionError("no " + category + " pack " + value);
    }

    private static double num(TagCountPack p, String key) {
        Value v = p.fields.get(key);
        // Fields hold either LongValue or FloatValue; any other type makes the cast fail.
        return v instanceof LongValue ? ((LongValue) v).value : ((FloatValue) v).value;
    }

    @Test
    void twoCgroupReadingsGiveContainerPodAndNodePacks() throws Exception {
        copyFixture(root);
        Configure conf = Configure.getInstance();
        String oldPrefix = conf.host_path_prefix;
        boolean oldConntrack = conf.collect_conntrack_enabled;
        conf.host_path_prefix = root.toString();
        conf.collect_conntrack_enabled = true;
        Object oldNodePrefix = swap(ValvadexNodeHelper.class, null, "prefix", root.toString());
        // Detects the cgroup version again under the swapped prefix; the node pack is expected to
        // report v2.
        ValvadexNodeHelper.setCgroupVersion();
        ContainerSummary[] oldSpecs = CAdvisorHelper.getInstance().getContainerSpecCache();
        V1Node oldWorkerNode = KubeApiHelper.workerNode;

        StringKeyLinkedMap<V1Pod> pods = new StringKeyLinkedMap<V1Pod>();
        // Pod u1 requests 500m CPU and 256Mi and is limited to 1 CPU, 512Mi (536870912 bytes) and
        // one GPU; pod u2 has no requests or limits.
        pods.put("u1", pod("u1", "web-1", "web", ID1, new V1ResourceRequirements()
                .requests(Map.of("cpu", new Quantity("500m"), "memory", new Quantity("256Mi")))
                .limits(Map.of("cpu", new Quantity("1"), "memory", new Quantity("512Mi"), "nvidia.com/gpu", new Quantity("1")))));
        pods.put("u2", pod("u2", "batch-1", "job", ID2, null));
        KubeApiHelper api = new KubeApiHelper();
        swap(KubeApiHelper.class, api, "allPodsCache", pods);
        swap(KubeApiHelper.class, api, "isCacheFillerStarted", true);
        // The previous singleton is kept so finally can put it back.
        Object oldApi = swap(KubeApiHelper.class, null, "instance", api);
        MapValue micro = new MapValue();
        micro.put("oid", 4242);
        micro.put("oname", "micro-web");
        micro.put("okind", 5);
        micro.put("pod_name", "web-1");
        micro.put("container_id", ID1);
        // A capacity of 2 cores is the base for the quota check below: a 1-core limit is 1000 of
        // 2000 mcore, or 50.
        KubeApiHelper.workerNode = new V1Node().status(new V1NodeStatus().capacity(Map.of("cpu", new Quantity("2"), "memory", new Quantity("8Gi"))));
        try {
            ContainerPerfScraper scraper = new ContainerPerfScraper();
            // The first pass only records a baseline reading.
            scraper.process();
            // 800 ticks of node time (8e9 ns over 2 cores), 200 of them idle; the first container
            // used 0.4 s: 5 % of the node, 0.3 s user and 0.1 s system.
            Files.writeString(root.resolve("proc/stat"), "cpu  10400 0 5200 80200 1000 0 0 0 0 0\ncpu0 0\ncpu1 0\n");
            Files.writeString(root.resolve(C1 + "cpu.stat"), "usage_usec 1400000\nuser_usec 900000\nsystem_usec 500000\nnr_periods 120\nnr_throttled 5\nthrottled_usec 20000\n");
            scraper.process();

            QueuedPacks.drain(0);
            KubeNodePack node = new KubeNodePack();
            node.pcode = 7;
            node.oid = 8;
            MicroAgentTable.getInstance().put(micro);
            new ContainerPodsV3().process(node);
            List<TagCountPack> packs = new ArrayList<TagCountPack>();
            for (AbstractPack p : QueuedPacks.drain(2000)) {
                if (p instanceof TagCountPack) packs.add((TagCountPack) p);
            }

            TagCountPack c1 = find(packs, "container", "containerId", ID1);
            // 0.4 s of CPU out of 8 s of node time is 5 %.
            assertEquals(5.0, num(c1, "cpu_total"), 0.001);
            assertEquals(1.25, num(c1, "cpu_sys"), 0.001);           // of 2 cores: 25 mcore
            assertEquals(50, num(c1, "cpu_quota_percent"), 0.001);   // a limit of 1000 of 2000 mcore
            // The 8e9 ns of node time over 2 cores is a 4 s interval, so 0.4 s of CPU is 100
            // mcore, which is 20 % of the 500 mcore request.
            assertEquals(20, num(c1, "cpu_per_request"), 0.001);     // 100 of 500 mcore
            // throttled_usec 20000 in microseconds is reported as 20,000,000 nanoseconds.
            assertEquals(20_000_000, num(c1, "cpu_throttledtime"));
            // 209715200 bytes is 200 MiB, and the working set is 10485760 bytes (10 MiB) lower.
            assertEquals(209715200, num(c1, "mem_usage"));
            assertEquals(209715200 - 10485760, num(c1, "mem_working_set"));
            assertEquals(3, num(c1, "mem_failcnt"));
            assertEquals(1048576, num(c1, "mem_swap"));
            assertEquals(1500, num(c1, "psi_cpu_some_total"));
            assertEquals(1, num(c1, "network_rerror"), 0.001);      // eth0 only, lo left out
            // With 200 of the 800 ticks idle, 600 were busy, which gives 75.
            assertEquals(75, num(c1, "node_cpu"), 0.001);
            assertEquals(25, num(c1, "node_mem"), 0.001);
            // These tags come from the micro agent entry whose container_id is ID1.
            assertEquals(4242, c1.tags.getInt("microOid"));
            assertEquals("micro-web", c1.getTagString("oname"));
            assertEquals(5, c1.tags.getInt("okind"));
            TagCountPack c2 = find(packs, "container", "containerId", ID2);
            assertEquals(0, num(c2, "cpu_total"));                   // no CPU used between the readings
            assertEquals(104857600, num(c2, "mem_usage"));
            // The swap field is absent for this container, not zero.
            assertFalse(c2.fields.containsKey("mem_swap"));

            TagCountPack p1 = find(packs, "kube_pod", "podUid", "u1");
            assertEquals(4242, p1.tags.getInt("microOid"));
            assertEquals(536870912, num(p1, "memory_limit"));
            // Pod u1 reports 4000 from its own cgroup, not the 1500 of its container.
            assertEquals(4000, num(p1, "psi_cpu_some_total"));       // the pod's own cgroup
            assertEquals(1048576, num(p1, "mem_swap"));
            assertEquals("[nvidia.com/gpu]", Arrays.toString(((ListValue) p1.fields.get("gpu_limit_types")).toStringArray()));
            TagCountPack p2 = find(packs, "kube_pod", "podUid", "u2");
            assertFalse(p2.fields.containsKey("psi_cpu_some_total"));
            assertFalse(p2.fields.containsKey("mem_swap"));

            TagCountPack n = find(packs, "kube_node_perf", null, null);
            assertEquals("v2", n.getTagString("cgroup_version"));
            assertEquals(100, num(n, "cpuTotal"), 0.01);
            // Only pod u1 has a request, so the node total is its 500 mcore.
            assertEquals(500, num(n, "cpuRequest"));
            assertEquals(1000, num(n, "cpuLimit"));                  // the container without a limit adds 0
            assertEquals(536870912L, num(n, "memoryLimit"));
            // The node memory total is the two containers' usage summed: 200 MiB plus 100 MiB.
            assertEquals(209715200 + 104857600, num(n, "memTotal"));
            assertEquals(9000, num(n, "psi_cpu_some_total"));
            // conntrack_count is checked because collect_conntrack_enabled was turned on above.
            assertEquals(120, num(n, "conntrack_count"));
        } finally {
            // Each replaced value is restored even when an assertion fails, so later tests see the
            // original singletons and settings.
            MicroAgentTable.getInstance().remove(micro);
            swap(KubeApiHelper.class, null, "instance", oldApi);
            KubeApiHelper.workerNode = oldWorkerNode;
            conf.host_path_prefix = oldPrefix;
            conf.collect_conntrack_enabled = oldConntrack;
            swap(ValvadexNodeHelper.class, null, "prefix", oldNodePrefix);
            CAdvisorHelper.getInstance().setContainerSpecCache(oldSpecs);
        }
    }
}
