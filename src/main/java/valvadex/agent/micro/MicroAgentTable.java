package valvadex.agent.micro;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import valvadex.lang.value.MapValue;

/**
 * The identity maps of the connected micro agents, the latest one per oid. ContainerPodsV3 reads
 * them to tag each agent's container.
 */
public class MicroAgentTable {
    private static MicroAgentTable instance;

    private final ConcurrentHashMap<Integer, MapValue> table = new ConcurrentHashMap<Integer, MapValue>();

    public synchronized static MicroAgentTable getInstance() {
        if (instance == null) {
            instance = new MicroAgentTable();
        }
        return instance;
    }

    public void put(MapValue identity) {
        table.put(identity.getInt("oid"), identity);
    }

    /**
     * Removes the entry only while it is still this identity, so a newer connection of the same
     * oid keeps its own.
     */
    public void remove(MapValue identity) {
        table.remove(identity.getInt("oid"), identity);
    }

    public List<MapValue> getList() {
        return new ArrayList<MapValue>(table.values());
    }
}
