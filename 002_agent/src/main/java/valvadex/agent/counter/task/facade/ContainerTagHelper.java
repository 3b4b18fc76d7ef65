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
     * The last tags of the pod's container with this name, null when none were seen.
     */
    public MapValue getTags(String podUid, String containerName) {
        for (MapValue tags : tagsByContainer.valueArray(new MapValue[0])) {
            if (podUid.equals(tags.getText("podUid")) && containerName.equals(tags.getText("name"))) {
                return tags;
            }
        }
        return null;
    }
}
