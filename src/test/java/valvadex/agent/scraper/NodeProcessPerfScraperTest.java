/*
 * Reads processes from the node-fixture /proc tree with NodeProcessPerfScraper and checks the
 * state counts and the per-pid cache. collect_interval is then cut to 1 so that, after a short
 * sleep, the counts read back as stale and empty. The prefix and the interval are restored in
 * finally.
 */
package valvadex.agent.scraper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;

import valvadex.agent.Configure;
import valvadex.agent.model.NodeProcessPerf;

class NodeProcessPerfScraperTest {

    @Test
    void processCountsAndPerfsFromProcGoStaleAfterTwoIntervals() throws Exception {
        Configure conf = Configure.getInstance();
        String oldPrefix = conf.host_path_prefix;
        int oldInterval = conf.collect_interval;
        conf.host_path_prefix = Paths.get(getClass().getResource("/node-fixture").toURI()).toString();
        try {
            NodeProcessPerfScraper s = new NodeProcessPerfScraper();
            s.process();
            Map<String, Integer> counts = s.getProcessCounts();
            // The fixture has two processes, one running and one sleeping, with three threads in
            // total.
            assertEquals(2, counts.get("total"));
            assertEquals(1, counts.get("running"));
            assertEquals(1, counts.get("sleeping"));
            assertEquals(3, counts.get("threads"));
            // The cache is keyed by pid as a string; cmd1 holds the command line of pid 101.
            NodeProcessPerf p = s.getNodeProcessPerfsCache().get("101");
            assertEquals("nginx: worker process", p.cmd1);

            conf.collect_interval = 1;                               // fresh for 2 ms
            // 20 ms is well past the 2 ms freshness window, so no scrape result is left to report.
            Thread.sleep(20);
            assertTrue(s.getProcessCounts().isEmpty());
        } finally {
            conf.host_path_prefix = oldPrefix;
            conf.collect_interval = oldInterval;
        }
    }
}
