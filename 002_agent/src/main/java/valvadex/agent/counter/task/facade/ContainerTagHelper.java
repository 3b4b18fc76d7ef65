package valvadex.agent.counter.task.facade;

import valvadex.lang.value.MapValue;
import valvadex.util.StringKeyLinkedMap;

/**
 * Keeps the tags last sent for each container, so other senders can tag their packs the same way.
 */
public class ContainerTagHelper {
    private static ContainerTagHelper instance;

    private final StringKeyLinkedMap<MapValue> tagsByContainer = new StringKeyLinkedMap<MapValue>().setMax(10000);

    public synchronized static ContainerTagHelper getInstance() {
        if (instance == null) {
            instance = new ContainerTagHelper();
        }
        return instance;
    }

    public void onContainerTag(String containerId, MapValue tags) {
        if (containerId != null && tags != null) {
            tagsByContainer.put(containerId, tags);
        }
    }

    /**
     * The last tags of this container, null when none were seen.
     */
    public MapValue getTags(String containerId) {
        return containerId == null ? null : tagsByContainer.get(containerId);
    }
}
