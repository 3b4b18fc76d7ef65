package valvadex.agent.counter.task;

import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.task.facade.ValvadexNodeHelper;
import valvadex.agent.util.CAdvisorHelper;
import valvadex.lang.pack.KubeNodePack;
import valvadex.lang.value.MapValue;

/**
 * The node's CPU and memory for the node counter pack.
 */
public class SysInfo implements ICounterTask {

    /**
     * cpu_pct and mem_pct as the container scraper last read them, the core count, the memory in
     * bytes (total and allocatable) and the container runtime.
     */
    @Override
    public void process(KubeNodePack pack) throws Exception {
        ValvadexNodeHelper node = ValvadexNodeHelper.getInstance();
        MapValue m = pack.fields;
        m.put("cpu_pct", CAdvisorHelper.getInstance().getPerfFloatNode("cpu_pct"));
        m.put("mem_pct", CAdvisorHelper.getInstance().getPerfFloatNode("mem_pct"));
        m.put("cpu_cores", node.GetCPUNum());
        m.put("mem_total", node.getOSMemory());
        m.put("mem_allocatable", ValvadexNodeHelper.getAllocatableMemory());
        m.put("container_runtime", ValvadexNodeHelper.getContainerRuntime());
    }
}
