package valvadex.agent.k8s.controlplane;

/**
 * Base of every control-plane helper row: the instance the sample came from. Gson also fills the
 * private fields of superclasses, so subclasses share the JSON key "instance".
 */
public abstract class InstanceRow {
    private String instance;

    public String getInstance() {
        return instance;
    }
}
