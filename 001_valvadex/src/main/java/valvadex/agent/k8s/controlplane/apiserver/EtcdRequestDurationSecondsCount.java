package valvadex.agent.k8s.controlplane.apiserver;

/**
 * One series' sample count; null when the helper has none.
 */
public class EtcdRequestDurationSecondsCount {
    private String operation;
    private String type;
    private String instance;
    private Long sampleCount;

    public String getOperation() {
        return operation;
    }

    public String getType() {
        return type;
    }

    public String getInstance() {
        return instance;
    }

    public Long getSampleCount() {
        return sampleCount;
    }
}
