package valvadex.agent.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Statistics of one container read from its cgroup. Times are in nanoseconds, sizes in bytes.
 * A boxed field is null when the kernel does not provide the value.
 */
public class ContainerStat {
    public long restartcnt;
    public CpuStats cpustats;
    public MemStats memstats;
    public Network network;
    /** Per device block IO. */
    public List<BlockDevice> blkio = new ArrayList<BlockDevice>();
    /** Pressure of the container's cgroup and of its pod's cgroup; null without PSI. */
    public PressureStats pressure;
    public PressureStats podPressure;

    /** The sum over all devices, never null. */
    public BlockDevice getTotalBlkio() {
        BlockDevice total = new BlockDevice();
        for (BlockDevice d : blkio) {
            total.add(d);
        }
        return total;
    }

    public static class CpuStats {
        public CpuUsage cpuUsage;
        /** The whole node's CPU time, all cores, from /proc/stat. */
        public Long systemCpuUsage;
        public ThrottlingData throttlingData = new ThrottlingData();
    }

    public static class CpuUsage {
        public Long totalUsage;
        public long usageUsermode;
        public long usageKernelmode;
    }

    public static class ThrottlingData {
        public Long throttledPeriods = 0L;
        public Long throttledTime = 0L;
    }

    public static class MemStats {
        public Long usage;
        public Long swapUsage;
        /** Null when unlimited. */
        public Long limit;
        public long failcnt;
        public long maxusage;
        public Stats stats = new Stats();
    }

    public static class Stats {
        public long inactiveFile;
        public long totalRss;
        public long totalCache;
        public long totalPgfault;
        public long totalUnevictable;
    }

    public static class Network {
        public long rxBytes;
        public long rxPackets;
        public long rxErrors;
        public long rxDropped;
        public long txBytes;
        public long txPackets;
        public long txErrors;
        public long txDropped;
    }
}
