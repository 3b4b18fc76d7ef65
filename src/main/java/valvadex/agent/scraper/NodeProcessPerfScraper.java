/*
 * Runs a daemon thread that, on each collection interval, replaces a pid-keyed cache of node
 * process performance records and then refreshes a snapshot of process counts. The snapshot is one
 * NodeProcessCounts object holding the counts and their nanoTime capture time. This thread writes
 * it and callers of getProcessCounts read it. Those callers get an empty map when collection is
 * turned off, the last fetch failed, or the snapshot is older than twice the interval.
 */
package valvadex.agent.scraper;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.model.NodeProcessCounts;
import valvadex.agent.model.NodeProcessPerf;
import valvadex.agent.util.CAdvisorHelper;
import valvadex.agent.util.CollectionSchedule;
import valvadex.lang.H1;
import valvadex.util.StringKeyLinkedMap;

public class NodeProcessPerfScraper extends Thread {

    private static NodeProcessPerfScraper nodeProcessPerfScraper;
    private CollectionSchedule schedule;

    // processCounts 는 스크랩 스레드가 쓰고 getProcessCounts() 호출 스레드가 읽으므로 volatile 로 가시성을 보장하고 한 번에 publish 합니다.
    private volatile NodeProcessCounts processCounts;

    /**
     * Entries are keyed by pid; create supplies an empty NodeProcessPerf whenever the map builds
     * an entry itself. Sized with setMax(10000).
     */
    StringKeyLinkedMap<NodeProcessPerf> nodeProcessPerfsCache = new StringKeyLinkedMap<NodeProcessPerf>() {
        @Override
        protected NodeProcessPerf create(String pid) {
            return new NodeProcessPerf();
        }
    }.setMax(10000);

    /**
     * Synchronized so that only one thread is created and started; it is marked daemon before
     * start.
     */
    public static synchronized NodeProcessPerfScraper getInstance() {
        if (nodeProcessPerfScraper == null) {
            nodeProcessPerfScraper = new NodeProcessPerfScraper();
            nodeProcessPerfScraper.setDaemon(true);
            nodeProcessPerfScraper.start();
        }
        return nodeProcessPerfScraper;
    }

    @Override
    public void run() {
        if (schedule == null) {
            Configure conf = Configure.getInstance();
            schedule = new CollectionSchedule(() -> conf.collect_interval);
        }
        while (true) {
            try {
                schedule.awaitNext();
                process();
            } catch (Exception e) {
                Logger.println("AllPodCollector", "error=" + e.getMessage());
            }
        }
    }

    /**
     * The process scrape catches its own exceptions, so a failed scrape does not stop the count
     * refresh in the same cycle.
     */
    protected void process() throws Exception {
        scrapeNodeProcessPerfs();
        refreshProcessCounts(Configure.getInstance().collect_kube_node_process_metric_enabled);
    }

    // 프로세스 count 갱신. opt-out 시 snapshot 폐기해 옛 값 외부 노출 차단, 실패도 폐기해 옛 값 재사용 방지.
    protected void refreshProcessCounts(boolean enabled) {
        if (!enabled) {
            processCounts = null;
            return;
        }
        try {
            // The capture time is stored with the counts so that getProcessCounts can judge
            // staleness on the same monotonic clock.
            processCounts = new NodeProcessCounts(fetchProcessCounts(), System.nanoTime());
        } catch (Exception e) {
            processCounts = null;
            if (Configure.getInstance().debug) {
                Logger.println(getClass(), e);
            }
        }
    }

    /**
     * Kept apart from refreshProcessCounts so that a subclass can supply the counts.
     */
    protected Map<String, Integer> fetchProcessCounts() throws Exception {
        return CAdvisorHelper.getInstance().getProcessCounts();
    }

    private void scrapeNodeProcessPerfs() throws IOException {
        try {
            CAdvisorHelper.getInstance().getProcessPerfs(0L, new H1<NodeProcessPerf[]>() {
                @Override
                public void process(NodeProcessPerf[] processPerfs) throws Exception {
                    if (Configure.getInstance().debug) {
                        Logger.green("scrapeNodeProcessPerfs", "process");
                    }
                    // Clearing before refilling drops pids missing from this scrape, so the cache
                    // holds only processes from the latest response.
                    nodeProcessPerfsCache.clear();
                    for (NodeProcessPerf nodeProcessPerf : processPerfs) {
                        if (Configure.getInstance().debug) {
                            Logger.green("scrapeNodeProcessPerfs", "pid=" + nodeProcessPerf.pid + "cmd=" + nodeProcessPerf.cmd1);
                        }
                        nodeProcessPerfsCache.put(nodeProcessPerf.pid, nodeProcessPerf);
                    }
                }
            });
        } catch (Exception e) {
            if (Configure.getInstance().debug) {
                Logger.println(getClass(), e);
            }
        }
    }

    // opt-out / snapshot 미수집 / snapshot stale 모두 빈 Map 으로 fail-safe (TTL 판정은 NodeProcessCounts.freshCounts 가 담당).
    public Map<String, Integer> getProcessCounts() {
        // Read once into a local so that the null check and freshCounts see the same snapshot,
        // even if a new one is published meanwhile. Example: with collect_interval 5000 the
        // threshold is 2 * 5000 * 1000000 = 10000000000 ns, or 10 seconds.
        NodeProcessCounts snapshot = processCounts;
        return snapshot == null
                ? Collections.<String, Integer>emptyMap()
                : snapshot.freshCounts(System.nanoTime(),
                        // staleness 기준은 2 x collect_interval. collect_interval 은 ms 이므로 nanoTime 단위로 *1_000_000L.
                        2L * Configure.getInstance().collect_interval * 1_000_000L);
    }

    /**
     * Returns the same map instance that the scraper clears and refills each cycle, not a copy.
     */
    public StringKeyLinkedMap<NodeProcessPerf> getNodeProcessPerfsCache() {
        return this.nodeProcessPerfsCache;
    }
}
