/*
 * Runs a daemon thread that, once per collection interval, reloads container specs from the
 * Kubernetes API and passes each listed container to a callback. The callback writes requests,
 * limits and usage metrics per container id through CAdvisorHelper's putPerf and putPerfTimeDiff.
 * Spec-only values are written first. Usage metrics follow only when the container has cumulative
 * CPU counters and its state is 'r'. CPU percentages come from deltas between consecutive scrapes,
 * so cpuPerfCache carries the previous counters from one cycle to the next. getInstance must be
 * called once to create and start the thread.
 */
package valvadex.agent.scraper;

import java.io.IOException;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.task.facade.ValvadexNodeHelper;
import valvadex.agent.model.BlockDevice;
import valvadex.agent.model.ContainerSpec;
import valvadex.agent.model.ContainerStat;
import valvadex.agent.model.PressureStats;
import valvadex.agent.model.PressureValues;
import valvadex.agent.util.CAdvisorHelper;
import valvadex.agent.util.CollectionSchedule;
import valvadex.agent.util.KubeApiHelper;
import valvadex.lang.H2;
import valvadex.lang.value.FloatValue;
import valvadex.lang.value.LongValue;
import valvadex.util.DateUtil;
import valvadex.util.StringKeyLinkedMap;

public class ContainerPerfScraper extends Thread {

    /**
     * Lazily created singleton; the thread is started as part of creating it.
     */
    private static ContainerPerfScraper containerPerfScraper;
    /**
     * Built on the first run() from the agent configuration rather than in the constructor.
     */
    private CollectionSchedule schedule;

    /**
     * Keyed by "<containerid>-<metric>", where metric is total, user or sys. Each value is
     * {previous cumulative cpu usage, previous system cpu usage}, the baseline for the delta in
     * calcCpuUsage. Sized with setMax(10000).
     */
    private final StringKeyLinkedMap<Long[]> cpuPerfCache = new StringKeyLinkedMap<Long[]>().setMax(10000);

    /**
     * Synchronized so that concurrent first callers create and start only one thread. setDaemon is
     * called before start, as Thread requires, so this thread does not keep the JVM alive.
     */
    public static synchronized ContainerPerfScraper getInstance() {
        if (containerPerfScraper == null) {
            containerPerfScraper = new ContainerPerfScraper();
            containerPerfScraper.setDaemon(true);
            containerPerfScraper.start();
        }
        return containerPerfScraper;
    }

    @Override
    public void run() {
        // The supplier reads conf.collect_interval each time it is called instead of copying the
        // value here.
        if (schedule == null) {
            Configure conf = Configure.getInstance();
            schedule = new CollectionSchedule(() -> conf.collect_interval);
        }
        while (true) {
            // An exception in one cycle is logged and the loop waits for the next scheduled cycle,
            // so one failed scrape does not end collection.
            try {
                schedule.awaitNext();
                process();
            } catch (Exception e) {
                Logger.println("AllPodCollector", "error=" + e.getMessage());
            }
        }
    }

    /**
     * Overridable hook, run once per scheduled cycle.
     */
    protected void process() throws Exception {
        collectContainerPerf();
    }

    private void collectContainerPerf() throws IOException {
        // Taken once so that every time-difference metric written in this cycle shares the same
        // timestamp.
        final long now = DateUtil.currentTime();
        // Refreshes the helper's spec cache from the Kubernetes API at the start of each cycle,
        // before the containers are listed.
        CAdvisorHelper.getInstance().setContainerSpecCache(KubeApiHelper.getInstance().getAllContainerSpec());

        // Node core count, used below to turn limits and usage into node-relative percentages and
        // cores.
        int cpuCoreCount = ValvadexNodeHelper.getInstance().GetCPUNum();
        CAdvisorHelper.getInstance().listContainersExCache(new H2<ContainerSpec, ContainerStat>() {

            // Called per container with its spec and stats, either of which may be null. A null
            // spec skips the container, because the id comes from the spec.
            public void process(ContainerSpec cs, ContainerStat st) throws Exception {

                if (cs == null) {
                    return;
                }
                String containerid = cs.id;
                // Request and limit values come from the spec alone, so they are written even when
                // the stats are missing.
                CAdvisorHelper.getInstance().putPerf(containerid, "cpuRequest", new LongValue(cs.cpuRequest));      // mcore
                CAdvisorHelper.getInstance().putPerf(containerid, "memoryRequest", new LongValue(cs.memRequest));
                CAdvisorHelper.getInstance().putPerf(containerid, "ephemeralStorageRequest", new LongValue(cs.ephemeralStorageRequest));

                // In mcore, as the stats path writes it: a CFS quota is scaled by its period.
                CAdvisorHelper.getInstance().putPerf(containerid, "cpuQuota", new LongValue(cs.cpuLimit > 0 && cs.cpuperiod > 0 ? cs.cpuLimit * 1000 / cs.cpuperiod : cs.cpuLimit));
                CAdvisorHelper.getInstance().putPerf(containerid, "limit", new LongValue(cs.memLimit));
                CAdvisorHelper.getInstance().putPerf(containerid, "ephemeralStorageLimit", new LongValue(cs.ephemeralStorageLimit));

                // restartcnt is written here as well, because the missing-stats branch below
                // returns before the main block writes it.
                if (st != null) {
                    CAdvisorHelper.getInstance().putPerf(containerid, "restartcnt", Long.valueOf(st.restartcnt));
                }


                // Without both cumulative total and system CPU counters there is no delta to
                // compute. The usage metrics are set to zero and the container is left.
                if (st == null || st.cpustats == null || st.cpustats.cpuUsage == null
                        || st.cpustats.cpuUsage.totalUsage == null || st.cpustats.systemCpuUsage == null) {
                    // 디버깅을 위한 로그 추가
                    if (Configure.getInstance().debug) {
                        // Names the first missing level of the stats chain. systemCpuUsage is
                        // checked separately, so one message can name both a missing usage field
                        // and a missing systemCpuUsage.
                        StringBuilder sb = new StringBuilder();
                        sb.append("Container Stats Missing: ");
                        if (st == null) {
                            sb.append("st is null ");
                        } else if (st.cpustats == null) {
                            sb.append("cpustats is null ");
                        } else {
                            if (st.cpustats.cpuUsage == null) {
                                sb.append("cpuUsage is null ");
                            } else if (st.cpustats.cpuUsage.totalUsage == null) {
                                sb.append("totalUsage is null ");
                            }
                            if (st.cpustats.systemCpuUsage == null) {
                                sb.append("systemCpuUsage is null ");
                            }
                        }
                        Logger.println("CPS076", sb.toString() + "cid=" + containerid);
                    }
                    try {
                        CAdvisorHelper.getInstance().putPerf(containerid, "cpu", Integer.valueOf(0));
                        CAdvisorHelper.getInstance().putPerf(containerid, "user", Integer.valueOf(0));
                        CAdvisorHelper.getInstance().putPerf(containerid, "sys", Integer.valueOf(0));

                        CAdvisorHelper.getInstance().putPerf(containerid, "cpuPerQuota", Integer.valueOf(0));
                        CAdvisorHelper.getInstance().putPerf(containerid, "cpuPerRequest", Integer.valueOf(0));

                        CAdvisorHelper.getInstance().putPerf(containerid, "memoryPerRequest", Integer.valueOf(0));
                        CAdvisorHelper.getInstance().putPerf(containerid, "cpuQuotaPercent", Integer.valueOf(0));

                        CAdvisorHelper.getInstance().putPerf(containerid, "throttled_periods", Integer.valueOf(0));
                        CAdvisorHelper.getInstance().putPerf(containerid, "throttled_time", Integer.valueOf(0));

                        CAdvisorHelper.getInstance().putPerf(containerid, "memory", Integer.valueOf(0));
                        CAdvisorHelper.getInstance().putPerf(containerid, "failcnt", Integer.valueOf(0));
                        CAdvisorHelper.getInstance().putPerf(containerid, "maxUsage", Integer.valueOf(0));
                        CAdvisorHelper.getInstance().putPerf(containerid, "inactiveFile", Integer.valueOf(0));
                        CAdvisorHelper.getInstance().putPerf(containerid, "memoryTotalRss", Integer.valueOf(0));
                        CAdvisorHelper.getInstance().putPerf(containerid, "memoryTotalCache", Integer.valueOf(0));
                        CAdvisorHelper.getInstance().putPerf(containerid, "memoryTotalPgfault", Integer.valueOf(0));
                        CAdvisorHelper.getInstance().putPerf(containerid, "memoryTotalUnevictable", Integer.valueOf(0));

                        CAdvisorHelper.getInstance().putPerf(containerid, "memoryPerRequest", Integer.valueOf(0));
                        CAdvisorHelper.getInstance().putPerf(containerid, "memoryWorkingSet", Integer.valueOf(0));
                        CAdvisorHelper.getInstance().putPerf(containerid, "memoryWorkingSetPercent", Integer.valueOf(0));


                        CAdvisorHelper.getInstance().putPerf(containerid, "network.rxDropped", Integer.valueOf(0));
                        CAdvisorHelper.getInstance().putPerf(containerid, "network.rxErrors", Integer.valueOf(0));
                        CAdvisorHelper.getInstance().putPerf(containerid, "network.txDropped", Integer.valueOf(0));
                        CAdvisorHelper.getInstance().putPerf(containerid, "network.txErrors", Integer.valueOf(0));
                        return;
                    } catch (Exception e) {
                        Logger.println(this.getClass(), e);
                    }

                }
                try {
                    // The raw CFS period and quota are kept under lowercase keys, next to the
                    // mcore "cpuQuota" written below.
                    CAdvisorHelper.getInstance().putPerf(containerid, "cpuperiod", Long.valueOf(cs.cpuperiod));
                    CAdvisorHelper.getInstance().putPerf(containerid, "cpuquota", Long.valueOf(cs.cpuLimit));
                    CAdvisorHelper.getInstance().putPerf(containerid, "state", cs.state);
                    CAdvisorHelper.getInstance().putPerf(containerid, "ready", Integer.valueOf(cs.ready));

                    // Example with 4 cores (fullCpuMillis 4000): a quota of 200000 over a period
                    // of 100000 is 2 cores, so cpuQuotaPercent = 100 * 2 / 4 = 50 and cpuQuota =
                    // 2000 mcore. With no period and a cpuLimit of 1500, the second branch gives
                    // 37.5 and 1500. With no usable limit, or a period-less limit of 4000 or more,
                    // the container is given the whole node: 100 and 4000.
                    float cpuQuotaPercent = 100;
                    float fullCpuMillis = cpuCoreCount * 1000;

                    float cpuQuota = fullCpuMillis;
                    if (cs.cpuLimit > 0 && cs.cpuperiod > 0) {
                        cpuQuotaPercent *= (float) cs.cpuLimit / cs.cpuperiod / cpuCoreCount;
                        cpuQuota = (float) cs.cpuLimit / cs.cpuperiod * 1000f;
                    } else if (cs.cpuperiod == 0 && cs.cpuLimit > 0 && cs.cpuLimit < fullCpuMillis) {
                        cpuQuotaPercent *= cs.cpuLimit / fullCpuMillis;
                        cpuQuota = cs.cpuLimit;
                    }
                    // cpuCore converts the percentage back into cores, e.g. 50 * 4 / 100 = 2.0.
                    // This float cpuQuota replaces the long cpuQuota written earlier in the
                    // method.
                    CAdvisorHelper.getInstance().putPerf(containerid, "cpuCore", new FloatValue(cpuQuotaPercent * cpuCoreCount / 100));  // core
                    CAdvisorHelper.getInstance().putPerf(containerid, "cpuQuota", new FloatValue(cpuQuota));            // mcore
                    CAdvisorHelper.getInstance().putPerf(containerid, "restartcnt", new LongValue(st.restartcnt));

                    // Containers not in state 'r' stop here with only spec values and the restart
                    // count written. Their CPU baselines in cpuPerfCache are not updated.
                    if (cs.state != 'r') {
                        return;
                    }

                    // Each call compares against its own cached baseline, so a container's first
                    // scrape reports 0 for all three.
                    float totalCpu = calcCpuUsage(containerid, "total", st.cpustats.cpuUsage.totalUsage, st.cpustats.systemCpuUsage);
                    float userCpu = calcCpuUsage(containerid, "user", st.cpustats.cpuUsage.usageUsermode, st.cpustats.systemCpuUsage);
                    float sysCpu = calcCpuUsage(containerid, "sys", st.cpustats.cpuUsage.usageKernelmode, st.cpustats.systemCpuUsage);
                    // Working set is usage minus inactiveFile. A null usage, or no stats block,
                    // counts as 0.
                    long mem_working_set = (st.memstats.usage != null ? st.memstats.usage : 0) - (st.memstats.stats != null ? st.memstats.stats.inactiveFile : 0);

                    CAdvisorHelper.getInstance().putPerf(containerid, "cpu", new FloatValue(totalCpu));                    // %
                    CAdvisorHelper.getInstance().putPerf(containerid, "user", new FloatValue(userCpu));                    // %
                    CAdvisorHelper.getInstance().putPerf(containerid, "sys", new FloatValue(sysCpu));                    // %

                    // totalCpu is a share of the whole node, so dividing by the quota's share
                    // gives use of the quota. For example, 25% of the node against a 50% quota is
                    // 50. The result is capped at 100.
                    float cpuPerQuota = 100 * totalCpu / cpuQuotaPercent;
                    cpuPerQuota = Math.min(cpuPerQuota, 100);
                    CAdvisorHelper.getInstance().putPerf(containerid, "cpuPerQuota", new FloatValue(cpuPerQuota));    // %

                    // totalCpu * cores * 10 turns a node percentage into mcore; 25% of 4 cores is
                    // 1000 mcore. Against a 500 mcore request that gives 200. With no request the
                    // value is 0.
                    float cpuPerRequest = cs.cpuRequest > 0 ? totalCpu * cpuCoreCount * 10.0f / cs.cpuRequest * 100 : 0;
                    // The cap applies only when the raw request field equals the raw limit field;
                    // otherwise use above the request is reported above 100.
                    if (cs.cpuRequest == cs.cpuLimit) {
                        cpuPerRequest = Math.min(cpuPerRequest, 100);
                    }
                    CAdvisorHelper.getInstance().putPerf(containerid, "cpuPerRequest", new FloatValue(cpuPerRequest));    // %

                    // Example: a working set of 300 MiB against a 600 MiB request gives 50.
                    float memoryPerRequest = cs.memRequest > 0 ? (float) mem_working_set / cs.memRequest * 100 : 0;
                    CAdvisorHelper.getInstance().putPerf(containerid, "memoryPerRequest", new FloatValue(memoryPerRequest));    // %
                    CAdvisorHelper.getInstance().putPerf(containerid, "cpuQuotaPercent", new FloatValue(cpuQuotaPercent));

                    CAdvisorHelper.getInstance().putPerf(containerid, "throttled_periods", new FloatValue(st.cpustats.throttlingData.throttledPeriods.longValue()));
                    CAdvisorHelper.getInstance().putPerf(containerid, "throttled_time", new FloatValue(st.cpustats.throttlingData.throttledTime.longValue()));

                    // PSI (Pressure Stall Information) - st.pressure 및 pod 레벨(st.podPressure)
                    putPsiPerf(containerid, "psi", st.pressure);
                    putPsiPerf(containerid, "podPsi", st.podPressure);

                    // Swap is written only when the stats report it.
                    if (st.memstats.swapUsage != null) {
                        CAdvisorHelper.getInstance().putPerf(containerid, "memorySwap", st.memstats.swapUsage);
                    }
                    CAdvisorHelper.getInstance().putPerf(containerid, "memory", st.memstats.usage);                // byte
                    CAdvisorHelper.getInstance().putPerf(containerid, "failcnt", st.memstats.failcnt);
                    CAdvisorHelper.getInstance().putPerf(containerid, "limit", Long.valueOf(cs.memLimit));
                    CAdvisorHelper.getInstance().putPerf(containerid, "maxUsage", st.memstats.maxusage);
                    if (st.memstats.stats != null) {
                        CAdvisorHelper.getInstance().putPerf(containerid, "inactiveFile", Long.valueOf(st.memstats.stats.inactiveFile));
                        CAdvisorHelper.getInstance().putPerf(containerid, "memoryTotalRss", Long.valueOf(st.memstats.stats.totalRss));
                        CAdvisorHelper.getInstance().putPerf(containerid, "memoryTotalCache", Long.valueOf(st.memstats.stats.totalCache));
                        CAdvisorHelper.getInstance().putPerf(containerid, "memoryTotalPgfault", Long.valueOf(st.memstats.stats.totalPgfault));
                        CAdvisorHelper.getInstance().putPerf(containerid, "memoryTotalUnevictable", Long.valueOf(st.memstats.stats.totalUnevictable));
                        memoryPerRequest = cs.memRequest > 0 ? (float) mem_working_set / cs.memRequest * 100 : 0;
                        CAdvisorHelper.getInstance().putPerf(containerid, "memoryPerRequest", new FloatValue(memoryPerRequest));    // %
                    }
                    float mem_working_set_percent = 0;
                    // The percentage is taken against the limit in the stats, not the spec's
                    // memLimit written above. With no positive limit it stays 0.
                    if (st.memstats.limit != null && st.memstats.limit > 0) {
                        mem_working_set_percent = (float) mem_working_set / st.memstats.limit.longValue() * 100;
                    }
                    CAdvisorHelper.getInstance().putPerf(containerid, "memoryWorkingSet", new LongValue(mem_working_set));          // byte
                    CAdvisorHelper.getInstance().putPerf(containerid, "memoryWorkingSetPercent", new FloatValue(mem_working_set_percent));          // %

                    // Block I/O counters are cumulative, so they go through putPerfTimeDiff with
                    // this cycle's timestamp instead of putPerf.
                    BlockDevice blkio = st.getTotalBlkio();
                    CAdvisorHelper.getInstance().putPerfTimeDiff(now, containerid, "ioServicedRecursive.Read", blkio.read.ioServicedRecursive);
                    CAdvisorHelper.getInstance().putPerfTimeDiff(now, containerid, "ioServicedRecursive.Write", blkio.write.ioServicedRecursive);
                    CAdvisorHelper.getInstance().putPerfTimeDiff(now, containerid, "ioServiceBytesRecursive.Read", blkio.read.ioServiceBytesRecursive);
                    CAdvisorHelper.getInstance().putPerfTimeDiff(now, containerid, "ioServiceBytesRecursive.Write", blkio.write.ioServiceBytesRecursive);
                    if (st.network != null) {
                        // Byte counters are multiplied by 8, so their time difference is in bits.
                        // Drop and error counters are written unchanged.
                        CAdvisorHelper.getInstance().putPerfTimeDiff(now, containerid, "network.rxBytes", st.network.rxBytes * 8L);
                        CAdvisorHelper.getInstance().putPerfTimeDiff(now, containerid, "network.rxPackets", st.network.rxPackets);
                        CAdvisorHelper.getInstance().putPerf(containerid, "network.rxDropped", Long.valueOf(st.network.rxDropped));
                        CAdvisorHelper.getInstance().putPerf(containerid, "network.rxErrors", Long.valueOf(st.network.rxErrors));
                        CAdvisorHelper.getInstance().putPerfTimeDiff(now, containerid, "network.txBytes", st.network.txBytes * 8L);
                        CAdvisorHelper.getInstance().putPerfTimeDiff(now, containerid, "network.txPackets", st.network.txPackets);
                        CAdvisorHelper.getInstance().putPerf(containerid, "network.txDropped", Long.valueOf(st.network.txDropped));
                        CAdvisorHelper.getInstance().putPerf(containerid, "network.txErrors", Long.valueOf(st.network.txErrors));
                    }
                } catch (Exception e) {
                    Logger.println(this.getClass(), e);
                }
            }


            // Returns the change in the container's cumulative counter as a percent of the change
            // in the system counter since the previous scrape, then stores the new pair as the
            // baseline. Example: a container delta of 200000000 against a system delta of
            // 4000000000 gives 5.0.
            private float calcCpuUsage(String containerid, String metric, long cpu, long systemCpuUsage) {
                String key = containerid + "-" + metric;

                if (cpuPerfCache.containsKey(key)) {
                    long precpu = cpuPerfCache.get(key)[0];
                    long presystemcpuUsage = cpuPerfCache.get(key)[1];

                    long systemcpudiff = systemCpuUsage - presystemcpuUsage;
                    long cpudelta = cpu - precpu;

                    // When either delta is zero or negative, for instance after a counter reset,
                    // the current readings become the new baseline and 0 is returned. This keeps a
                    // negative percentage from being reported.
                    if (systemcpudiff > 0 && cpudelta > 0) {
                        cpuPerfCache.put(key, new Long[]{Long.valueOf(cpu), Long.valueOf(systemCpuUsage)});
                        return (100.0f * cpudelta) / systemcpudiff;
                    }
                }

                cpuPerfCache.put(key, new Long[]{cpu, systemCpuUsage});
                return 0;
            }
        });
    }

    /**
     * Writes PSI totals under keys built from the prefix, the resource and the kind, such as
     * "psiCpuSomeTotal" or "podPsiIoFullTotal". A null stats block or a null resource entry writes
     * nothing.
     */
    private void putPsiPerf(String containerid, String keyPrefix, PressureStats ps) {
        if (ps == null) return;
        putPsiValues(containerid, keyPrefix + "Cpu", ps.cpu);
        putPsiValues(containerid, keyPrefix + "Mem", ps.memory);
        putPsiValues(containerid, keyPrefix + "Io", ps.io);
    }

    private void putPsiValues(String containerid, String key, PressureValues pv) {
        if (pv == null) return;
        CAdvisorHelper.getInstance().putPerf(containerid, key + "SomeTotal", new LongValue(pv.someTotal));
        CAdvisorHelper.getInstance().putPerf(containerid, key + "FullTotal", new LongValue(pv.fullTotal));
    }
}
