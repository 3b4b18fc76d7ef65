package valvadex.agent.counter.task.facade;

import valvadex.lang.value.MapValue;
import valvadex.util.StringKeyLinkedMap;

/**
 * Keeps the tags last sent for each container, so other senders can tag their packs the same way.
 */
public class ContainerTagHelper {
    private static ContainerTagHelper instance;

    // keyed by podUid + "/" + container name; a restarted container replaces its dead one
    private final StringKeyLinkedMap<MapValue> tagsByPodContainer = new StringKeyLinkedMap<MapValue>().setMax(10000);

    public synchronized static ContainerTagHelper getInstance() {
        if (instance == null) {
            instance = new ContainerTagHelper();
        }
        return instance;
    }

    public void onContainerTag(String containerId, MapValue tags) {
        if (containerId != null && tags != null && tags.getText("podUid") != null && tags.getText("name") != null) {
            tagsByPodContainer.put(tags.getText("podUid") + "/" + tags.getText("name"), tags);
        }
    }

    /**
     * The last tags of the pod's container with this name, null when none were seen.
     */
    public MapValue getTags(String podUid, String containerName) {
        return tagsByPodContainer.get(podUid + "/" + containerName);
    }
}
