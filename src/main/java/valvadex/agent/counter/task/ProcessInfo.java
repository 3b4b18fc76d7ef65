package valvadex.agent.counter.task;

import java.util.Map;

import valvadex.agent.counter.ICounterTask;
import valvadex.agent.scraper.NodeProcessPerfScraper;
import valvadex.lang.pack.KubeNodePack;

/**
 * The node's process counts for the node counter pack; none while the counts are switched off or
 * stale.
 */
public class ProcessInfo implements ICounterTask {

    /** "process_total", "process_running" and so on. */
    @Override
    public void process(KubeNodePack pack) {
        for (Map.Entry<String, Integer> e : NodeProcessPerfScraper.getInstance().getProcessCounts().entrySet()) {
            pack.fields.put("process_" + e.getKey(), e.getValue());
        }
    }
}
