package valvadex.agent.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.model.BlockDevice;
import valvadex.agent.model.ContainerSpec;
import valvadex.agent.model.ContainerStat;
import valvadex.agent.model.ContainerSummary;
import valvadex.agent.model.NodeProcessPerf;
import valvadex.agent.model.PressureStats;
import valvadex.agent.model.PressureValues;
import valvadex.lang.H1;
import valvadex.lang.H2;
import valvadex.lang.value.FloatValue;
import valvadex.lang.value.LongValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import valvadex.util.StringKeyLinkedMap;

/**
 * Reads container statistics from the node's cgroup files (v1 and v2) and process figures from
 * its /proc, all under Configure.getSysPrefix(), and keeps the metric store the counter tasks
 * read: one map per container id plus one for the node.
 */
public class CAdvisorHelper {

    public interface ContainerInfoListener {
        void onContainerSpecCache(ContainerSummary[] specs);
    }

    /** /proc counts CPU time in ticks of 1/100 s (USER_HZ). */
    private static final long NANOS_PER_TICK = 10_000_000L;

    private static CAdvisorHelper instance;

    private final List<ContainerInfoListener> listeners = new CopyOnWriteArrayList<ContainerInfoListener>();
    private volatile ContainerSummary[] specCache = new ContainerSummary[0];

    private final StringKeyLinkedMap<MapValue> perfs = new StringKeyLinkedMap<MapValue>() {
        @Override
        protected MapValue create(String containerId) {
            return new MapValue();
        }
    }.setMax(10000);
    private final MapValue nodePerf = new MapValue();

    /** {time, value} of the last cumulative counter per "containerId\nkey". */
    private final StringKeyLinkedMap<long[]> lastCounters = new StringKeyLinkedMap<long[]>().setMax(100000);
    /** {total, idle} ticks of /proc/stat at the previous listing. */
    private long[] lastNodeCpu;

    public synchronized static CAdvisorHelper getInstance() {
        if (instance == null) {
            instance = new CAdvisorHelper();
        }
        return instance;
    }

    public void addContainerInfoListener(ContainerInfoListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Null means the containers are not known yet (no pod snapshot or node), so the last cache is
     * kept and the listeners are not called.
     */
    public void setContainerSpecCache(ContainerSummary[] specs) {
        if (specs == null) {
            return;
        }
        specCache = specs;
        for (ContainerInfoListener l : listeners) {
            try {
                l.onContainerSpecCache(specs);
            } catch (Throwable t) {
                Logger.println("CAH001", 30, t);
            }
        }
    }

    /** Never null. */
    public ContainerSummary[] getContainerSpecCache() {
        return specCache;
    }

    // ---- metric store

    /**
     * Values are Value, Number or Character (a state such as 'r'); a null value removes the key,
     * so it reads as 0.
     */
    public void putPerf(String containerId, String key, Object value) {
        MapValue m = perfs.intern(containerId);
        Value v = value instanceof Value ? (Value) value
                : value instanceof Float || value instanceof Double ? new FloatValue(((Number) value).floatValue())
                : value instanceof Number ? new LongValue(((Number) value).longValue())
                : value instanceof Character ? new LongValue((Character) value)
                : null;
        if (v == null) {
            m.remove(key);
        } else {
            m.put(key, v);
        }
    }

    /**
     * Stores the per-second rate of a cumulative counter between this call and the previous one.
     * The first sample stores nothing, and a counter that went down (a restart) gives 0.
     */
    public void putPerfTimeDiff(long now, String containerId, String key, long value) {
        String k = containerId + '\n' + key;
        long[] last = lastCounters.get(k);
        lastCounters.put(k, new long[]{now, value});
        if (last == null || now <= last[0]) {
            return;
        }
        long delta = value - last[1];
        putPerf(containerId, key, new FloatValue(delta < 0 ? 0f : delta * 1000f / (now - last[0])));
    }

    /** The live map of one container, created when absent. */
    public MapValue internContainerMetrics(String containerId) {
        return perfs.intern(containerId);
    }

    private Value get(String containerId, String key) {
        MapValue m = containerId == null ? null : perfs.get(containerId);
        return m == null ? null : m.get(key);
    }

    private static double num(Value v) {
        return v instanceof LongValue ? ((LongValue) v).value : v instanceof FloatValue ? ((FloatValue) v).value : 0;
    }

    public long getPerfLongContainerId(String containerId, String key) {
        Value v = get(containerId, key);
        return v instanceof LongValue ? ((LongValue) v).value : (long) num(v);
    }

    public float getPerfFloatContainerId(String containerId, String key) {
        return (float) num(get(containerId, key));
    }

    public int getPerfIntContainerId(String containerId, String key) {
        return (int) getPerfLongContainerId(containerId, key);
    }

    public char getPerfCharContainerId(String containerId, String key) {
        return (char) getPerfLongContainerId(containerId, key);
    }

    /** "cpu_pct" and "mem_pct": percent of the node's CPU and memory in use. */
    public float getPerfFloatNode(String key) {
        return (float) num(nodePerf.get(key));
    }

    // ---- containers

    /**
     * Calls h with each cached container and its statistics, null when its cgroup folder is not
     * found. Also refreshes the node's cpu_pct and mem_pct, and then drops the stored metrics of
     * containers no longer cached.
     */
    public void listContainersExCache(H2<ContainerSpec, ContainerStat> h) throws IOException {
        String prefix = Configure.getSysPrefix();
        long[] nodeCpu = procStatCpu(read(new File(prefix + "/proc/stat")));
        updateNodePerf(prefix, nodeCpu);
        Long systemCpu = nodeCpu == null ? null : nodeCpu[0] * NANOS_PER_TICK;

        File root = new File(prefix + "/sys/fs/cgroup");
        boolean v2 = new File(root, "cgroup.controllers").exists();
        File searchRoot = v2 ? root : new File(root, "memory");
        List<File> dirs = new ArrayList<File>();
        File[] top = searchRoot.listFiles();
        if (top != null) {
            for (File f : top) {
                if (f.isDirectory() && f.getName().startsWith("kubepods")) {
                    collectDirs(f, dirs, 4);
                }
            }
        }

        Set<String> ids = new HashSet<String>();
        Set<String> netPods = new HashSet<String>();
        for (ContainerSummary cs : specCache) {
            ids.add(cs.id);
            ContainerStat st = null;
            try {
                // The node pack sums these: the CPU limit in mcore (a CFS quota converted with its
                // period) and the memory limit in bytes; 0 for a container without a limit, whose
                // limit defaults to the whole node.
                putPerf(cs.id, "cpuLimit", new FloatValue(!cs.cpuLimitContained ? 0 : cs.cpuperiod > 0 ? cs.cpuLimit * 1000f / cs.cpuperiod : cs.cpuLimit));
                putPerf(cs.id, "memoryLimit", new LongValue(cs.memoryLimitContained ? cs.memLimit : 0));
                File dir = findContainerDir(dirs, cs.id);
                if (dir != null) {
                    st = v2 ? readV2(dir) : readV1(root, searchRoot, dir);
                    st.restartcnt = cs.restartCount;
                    if (st.cpustats != null) {
                        st.cpustats.systemCpuUsage = systemCpu;
                    }
                    // A pod's containers share its network, so only one of them carries it.
                    st.network = netPods.contains(cs.podUid) ? null : readNetwork(prefix, dir);
                    if (st.network != null) {
                        netPods.add(cs.podUid);
                    }
                }
            } catch (Exception e) {
                Logger.println("CAH002", 30, "cid=" + cs.id, e);
            }
            try {
                h.process(cs, st);
            } catch (Exception e) {
                Logger.println("CAH003", 30, e);
            }
        }
        for (String id : perfs.keyArray()) {
            if (!ids.contains(id)) {
                perfs.remove(id);
            }
        }
        for (String k : lastCounters.keyArray()) {
            if (!ids.contains(k.substring(0, k.indexOf('\n')))) {
                lastCounters.remove(k);
            }
        }
    }

    private static void collectDirs(File dir, List<File> out, int depth) {
        out.add(dir);
        File[] kids = depth > 0 ? dir.listFiles() : null;
        if (kids != null) {
            for (File k : kids) {
                if (k.isDirectory()) {
                    collectDirs(k, out, depth - 1);
                }
            }
        }
    }

    /**
     * The folder whose name ends with the id, e.g. ".../pod&lt;uid&gt;/&lt;id&gt;" (cgroupfs) or
     * ".../cri-containerd-&lt;id&gt;.scope" (systemd), but not CRI-O's "crio-conmon-&lt;id&gt;.scope"
     * beside the container's own. A "runtime://" prefix of the id is dropped.
     */
    private static File findContainerDir(List<File> dirs, String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        int i = id.indexOf("://");
        String bare = i < 0 ? id : id.substring(i + 3);
        for (File d : dirs) {
            String n = d.getName();
            if ((n.endsWith(bare) || n.endsWith(bare + ".scope")) && !n.contains("conmon")) {
                return d;
            }
        }
        return null;
    }

    private ContainerStat readV2(File d) {
        ContainerStat st = new ContainerStat();
        Map<String, Long> cpu = keyValues(read(new File(d, "cpu.stat")));
        if (cpu.containsKey("usage_usec")) {
            st.cpustats = new ContainerStat.CpuStats();
            st.cpustats.cpuUsage = new ContainerStat.CpuUsage();
            st.cpustats.cpuUsage.totalUsage = cpu.get("usage_usec") * 1000L;
            st.cpustats.cpuUsage.usageUsermode = val(cpu, "user_usec") * 1000L;
            st.cpustats.cpuUsage.usageKernelmode = val(cpu, "system_usec") * 1000L;
            st.cpustats.throttlingData.throttledPeriods = val(cpu, "nr_throttled");
            st.cpustats.throttlingData.throttledTime = val(cpu, "throttled_usec") * 1000L;
        }
        ContainerStat.MemStats m = new ContainerStat.MemStats();
        st.memstats = m;
        m.usage = readLong(d, "memory.current");
        m.limit = readLong(d, "memory.max");
        m.swapUsage = readLong(d, "memory.swap.current");
        Long peak = readLong(d, "memory.peak");
        m.maxusage = peak == null ? 0 : peak;
        // v2 has no failcnt; "max" counts the times usage hit the limit.
        m.failcnt = val(keyValues(read(new File(d, "memory.events"))), "max");
        Map<String, Long> ms = keyValues(read(new File(d, "memory.stat")));
        m.stats.inactiveFile = val(ms, "inactive_file");
        m.stats.totalRss = val(ms, "anon");
        m.stats.totalCache = val(ms, "file");
        m.stats.totalPgfault = val(ms, "pgfault");
        m.stats.totalUnevictable = val(ms, "unevictable");

        // "8:0 rbytes=4096 wbytes=0 rios=1 wios=0 dbytes=0 dios=0"
        String io = read(new File(d, "io.stat"));
        if (io != null) {
            for (String line : io.split("\n")) {
                Map<String, Long> kv = new HashMap<String, Long>();
                for (String t : line.trim().split("\\s+")) {
                    int eq = t.indexOf('=');
                    if (eq > 0) {
                        kv.put(t.substring(0, eq), parse(t.substring(eq + 1)));
                    }
                }
                if (kv.isEmpty()) {
                    continue;
                }
                BlockDevice b = new BlockDevice();
                b.read.ioServiceBytesRecursive = val(kv, "rbytes");
                b.write.ioServiceBytesRecursive = val(kv, "wbytes");
                b.read.ioServicedRecursive = val(kv, "rios");
                b.write.ioServicedRecursive = val(kv, "wios");
                st.blkio.add(b);
            }
        }
        st.pressure = readPressure(d);
        st.podPressure = readPressure(d.getParentFile());
        return st;
    }

    /**
     * dir is the container's folder in the memory hierarchy; the other controllers use the same
     * path below their own folder.
     */
    private ContainerStat readV1(File root, File memRoot, File dir) {
        String rel = dir.getAbsolutePath().substring(memRoot.getAbsolutePath().length());
        File cpuacct = new File(root, "cpuacct" + rel);
        ContainerStat st = new ContainerStat();
        Long usage = readLong(cpuacct, "cpuacct.usage");
        if (usage != null) {
            st.cpustats = new ContainerStat.CpuStats();
            st.cpustats.cpuUsage = new ContainerStat.CpuUsage();
            st.cpustats.cpuUsage.totalUsage = usage;
            Map<String, Long> ticks = keyValues(read(new File(cpuacct, "cpuacct.stat")));
            st.cpustats.cpuUsage.usageUsermode = val(ticks, "user") * NANOS_PER_TICK;
            st.cpustats.cpuUsage.usageKernelmode = val(ticks, "system") * NANOS_PER_TICK;
            Map<String, Long> cpu = keyValues(read(new File(root, "cpu" + rel + "/cpu.stat")));
            st.cpustats.throttlingData.throttledPeriods = val(cpu, "nr_throttled");
            st.cpustats.throttlingData.throttledTime = val(cpu, "throttled_time");
        }
        ContainerStat.MemStats m = new ContainerStat.MemStats();
        st.memstats = m;
        m.usage = readLong(dir, "memory.usage_in_bytes");
        m.limit = readLong(dir, "memory.limit_in_bytes");
        // "Unlimited" is the largest page-aligned long.
        if (m.limit != null && m.limit > (1L << 60)) {
            m.limit = null;
        }
        Long memsw = readLong(dir, "memory.memsw.usage_in_bytes");
        if (memsw != null && m.usage != null) {
            m.swapUsage = memsw - m.usage;
        }
        Long failcnt = readLong(dir, "memory.failcnt");
        m.failcnt = failcnt == null ? 0 : failcnt;
        Long max = readLong(dir, "memory.max_usage_in_bytes");
        m.maxusage = max == null ? 0 : max;
        Map<String, Long> ms = keyValues(read(new File(dir, "memory.stat")));
        m.stats.inactiveFile = val(ms, "total_inactive_file");
        m.stats.totalRss = val(ms, "total_rss");
        m.stats.totalCache = val(ms, "total_cache");
        m.stats.totalPgfault = val(ms, "total_pgfault");
        m.stats.totalUnevictable = val(ms, "total_unevictable");

        // "8:0 Read 4096" lines per device and operation.
        Map<String, BlockDevice> devices = new LinkedHashMap<String, BlockDevice>();
        for (String file : new String[]{"blkio.throttle.io_service_bytes", "blkio.throttle.io_serviced"}) {
            String text = read(new File(root, "blkio" + rel + "/" + file));
            if (text == null) {
                continue;
            }
            boolean bytes = file.endsWith("bytes");
            for (String line : text.split("\n")) {
                String[] t = line.trim().split("\\s+");
                if (t.length != 3) {
                    continue;
                }
                BlockDevice b = devices.computeIfAbsent(t[0], k -> new BlockDevice());
                BlockDevice.Op op = "Read".equals(t[1]) ? b.read : "Write".equals(t[1]) ? b.write : null;
                if (op != null && bytes) {
                    op.ioServiceBytesRecursive = parse(t[2]);
                } else if (op != null) {
                    op.ioServicedRecursive = parse(t[2]);
                }
            }
        }
        st.blkio.addAll(devices.values());
        return st;
    }

    /** Null when the cgroup has no pressure files (no PSI, or cgroup v1). */
    private static PressureStats readPressure(File d) {
        String cpu = read(new File(d, "cpu.pressure"));
        String mem = read(new File(d, "memory.pressure"));
        String io = read(new File(d, "io.pressure"));
        if (cpu == null && mem == null && io == null) {
            return null;
        }
        PressureStats ps = new PressureStats();
        ps.cpu = cpu == null ? null : PressureValues.parse(cpu);
        ps.memory = mem == null ? null : PressureValues.parse(mem);
        ps.io = io == null ? null : PressureValues.parse(io);
        return ps;
    }

    /**
     * Sums /proc/&lt;pid&gt;/net/dev of the container's first process over every interface but
     * lo; null when the container has no process.
     */
    private static ContainerStat.Network readNetwork(String prefix, File dir) {
        String procs = read(new File(dir, "cgroup.procs"));
        String pid = procs == null ? "" : procs.trim().split("\n")[0].trim();
        String dev = pid.isEmpty() ? null : read(new File(prefix + "/proc/" + pid + "/net/dev"));
        if (dev == null) {
            return null;
        }
        ContainerStat.Network n = new ContainerStat.Network();
        for (String line : dev.split("\n")) {
            int colon = line.indexOf(':');
            if (colon < 0 || line.substring(0, colon).trim().equals("lo")) {
                continue;
            }
            String[] f = line.substring(colon + 1).trim().split("\\s+");
            if (f.length < 12) {
                continue;
            }
            n.rxBytes += parse(f[0]);
            n.rxPackets += parse(f[1]);
            n.rxErrors += parse(f[2]);
            n.rxDropped += parse(f[3]);
            n.txBytes += parse(f[8]);
            n.txPackets += parse(f[9]);
            n.txErrors += parse(f[10]);
            n.txDropped += parse(f[11]);
        }
        return n;
    }

    private void updateNodePerf(String prefix, long[] cpu) {
        long[] last = lastNodeCpu;
        String meminfo = read(new File(prefix + "/proc/meminfo"));
        long total = meminfo(meminfo, "MemTotal:");
        long available = meminfo(meminfo, "MemAvailable:");
        if (cpu != null) {
            lastNodeCpu = cpu;
            if (last != null && cpu[0] > last[0]) {
                nodePerf.put("cpu_pct", new FloatValue(100f - 100f * (cpu[1] - last[1]) / (cpu[0] - last[0])));
            }
        }
        if (total > 0) {
            nodePerf.put("mem_pct", new FloatValue(100f * (total - available) / total));
        }
    }

    // ---- processes

    /**
     * Processes of the node by state (total, running, sleeping, blocked, zombie, stopped, idle)
     * and the number of threads.
     */
    public Map<String, Integer> getProcessCounts() throws IOException {
        int total = 0, running = 0, sleeping = 0, blocked = 0, zombie = 0, stopped = 0, idle = 0, threads = 0;
        for (File pidDir : listPids()) {
            String[] f = procStat(pidDir);
            if (f == null) {
                continue;
            }
            total++;
            threads += (int) parse(f[18]);
            switch (f[1].charAt(0)) {
            case 'R': running++; break;
            case 'S': sleeping++; break;
            case 'D': blocked++; break;
            case 'Z': zombie++; break;
            case 'T':
            case 't': stopped++; break;
            case 'I': idle++; break;
            default: break;
            }
        }
        Map<String, Integer> m = new LinkedHashMap<String, Integer>();
        m.put("total", total);
        m.put("running", running);
        m.put("sleeping", sleeping);
        m.put("blocked", blocked);
        m.put("zombie", zombie);
        m.put("stopped", stopped);
        m.put("idle", idle);
        m.put("threads", threads);
        return m;
    }

    /**
     * Calls h once with every process of the node, or only with the given pid when it is not 0.
     */
    public void getProcessPerfs(long pid, H1<NodeProcessPerf[]> h) throws Exception {
        List<NodeProcessPerf> list = new ArrayList<NodeProcessPerf>();
        for (File pidDir : listPids()) {
            if (pid != 0 && !pidDir.getName().equals(Long.toString(pid))) {
                continue;
            }
            String[] f = procStat(pidDir);
            if (f == null) {
                continue;
            }
            NodeProcessPerf p = new NodeProcessPerf();
            p.pid = pidDir.getName();
            String cmd = read(new File(pidDir, "cmdline"));
            p.cmd1 = cmd == null || cmd.isEmpty() ? "[" + f[0] + "]" : cmd.replace('\0', ' ').trim();
            list.add(p);
        }
        h.process(list.toArray(new NodeProcessPerf[0]));
    }

    private static File[] listPids() throws IOException {
        File proc = new File(Configure.getSysPrefix() + "/proc");
        File[] pids = proc.listFiles((dir, name) -> !name.isEmpty() && name.chars().allMatch(Character::isDigit));
        if (pids == null) {
            throw new IOException("cannot list " + proc);
        }
        return pids;
    }

    /**
     * /proc/&lt;pid&gt;/stat as [comm, state, ppid, ...], so field n of proc(5) is at n - 2; null
     * when the process is gone.
     */
    private static String[] procStat(File pidDir) {
        String s = read(new File(pidDir, "stat"));
        int open = s == null ? -1 : s.indexOf('(');
        int close = s == null ? -1 : s.lastIndexOf(')');
        if (open < 0 || close < open) {
            return null;
        }
        String[] rest = s.substring(close + 1).trim().split("\\s+");
        if (rest.length < 22) {
            return null;
        }
        String[] f = new String[rest.length + 1];
        f[0] = s.substring(open + 1, close);
        System.arraycopy(rest, 0, f, 1, rest.length);
        return f;
    }

    // ---- file helpers

    /** The file's text, null when it cannot be read. */
    public static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** A "key: N kB" line of /proc/meminfo in bytes, 0 when absent. */
    public static long meminfo(String text, String key) {
        if (text != null) {
            for (String line : text.split("\n")) {
                if (line.startsWith(key)) {
                    return parse(line.substring(key.length()).trim().split("\\s+")[0]) * 1024L;
                }
            }
        }
        return 0;
    }

    /** {total, idle + iowait} ticks of the "cpu" line of /proc/stat; null when absent. */
    static long[] procStatCpu(String stat) {
        if (stat == null) {
            return null;
        }
        for (String line : stat.split("\n")) {
            if (line.startsWith("cpu ")) {
                String[] f = line.trim().split("\\s+");
                long total = 0;
                // user nice system idle iowait irq softirq steal; guest time is already in user.
                for (int i = 1; i < f.length && i <= 8; i++) {
                    total += parse(f[i]);
                }
                return new long[]{total, parse(f[4]) + (f.length > 5 ? parse(f[5]) : 0)};
            }
        }
        return null;
    }

    /** "key value" lines; values that are not numbers are left out. */
    private static Map<String, Long> keyValues(String text) {
        Map<String, Long> m = new HashMap<String, Long>();
        if (text != null) {
            for (String line : text.split("\n")) {
                String[] t = line.trim().split("\\s+");
                if (t.length == 2 && !t[1].isEmpty() && Character.isDigit(t[1].charAt(0))) {
                    m.put(t[0], parse(t[1]));
                }
            }
        }
        return m;
    }

    /** A single number in dir/name; null when absent or not a number (e.g. "max"). */
    private static Long readLong(File dir, String name) {
        String s = read(new File(dir, name));
        if (s == null || s.trim().isEmpty() || !Character.isDigit(s.trim().charAt(0))) {
            return null;
        }
        return parse(s.trim());
    }

    private static long val(Map<String, Long> m, String key) {
        Long v = m.get(key);
        return v == null ? 0 : v;
    }

    private static long parse(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
