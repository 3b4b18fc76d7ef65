package valvadex.agent.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The names of a container, the first being the one reported.
 */
public class ContainerNames {
    public static class Name {
        public final String value;

        public Name(String value) {
            this.value = value;
        }
    }

    private final List<Name> names = new ArrayList<Name>();

    public void add(String name) {
        names.add(new Name(name));
    }

    public int size() {
        return names.size();
    }

    /**
     * Null when there is no name.
     */
    public Name getFirst() {
        return names.isEmpty() ? null : names.get(0);
    }
}
