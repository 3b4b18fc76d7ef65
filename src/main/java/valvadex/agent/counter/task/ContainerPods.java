package valvadex.agent.counter.task;

import java.util.Arrays;
import java.util.List;

import valvadex.agent.counter.ICounterTask;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.agent.model.ContainerSpec;
import valvadex.agent.util.CAdvisorHelper;
import valvadex.lang.pack.KubeNodePack;
import valvadex.util.HashUtil;

/**
 * Counts the node's containers by state and registers their image and command texts, so the
 * hashes in the container packs can be resolved.
 */
public class ContainerPods implements ICounterTask {

    /**
     * The containers of the current spec cache; never null.
     */
    public static List<ContainerSpec> getContainerList() {
        return Arrays.<ContainerSpec>asList(CAdvisorHelper.getInstance().getContainerSpecCache());
    }

    /**
     * container_count and container_running, _waiting, _terminated; registers each image and
     * command text on the way.
     */
    @Override
    public void process(KubeNodePack pack) {
        int running = 0, waiting = 0, terminated = 0;
        List<ContainerSpec> list = getContainerList();
        for (ContainerSpec c : list) {
            running += c.state == 'r' ? 1 : 0;
            waiting += c.state == 'w' ? 1 : 0;
            terminated += c.state == 'e' ? 1 : 0;
            if (c.image != null) {
                ProjectNamespaceHelper.CONTAINER_IMAGE.add(HashUtil.hash(c.image), c.image);
            }
            if (c.command != null) {
                ProjectNamespaceHelper.CONTAINER_COMMAND.add(HashUtil.hash(c.command), c.command);
            }
        }
        pack.fields.put("container_count", list.size());
        pack.fields.put("container_running", running);
        pack.fields.put("container_waiting", waiting);
        pack.fields.put("container_terminated", terminated);
    }
}
