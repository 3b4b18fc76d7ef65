package valvadex.agent.counter.task;

import java.util.Map;

import valvadex.agent.counter.ICounterTask;
import valvadex.agent.scraper.NodeProcessPerfScraper;
import valvadex.lang.pack.KubeNodePack;
import valvadex.lang.value.MapValue;

/**
 * The node's process counts for the node counter pack; none while the counts are switched off or
 * stale.
 */
public class ProcessInfo implements ICounterTask {

    @Override
    public void process(KubeNodePack pack) {
        pack.fields.putAll(summary());
    }

    /** "process_total", "process_running" and so on. */
    MapValue summary() {
        MapValue m = new MapValue();
        for (Map.Entry<String, Integer> e : NodeProcessPerfScraper.getInstance().getProcessCounts().entrySet()) {
            m.put("process_" + e.getKey(), e.getValue().intValue());
        }
        return m;
    }
}
