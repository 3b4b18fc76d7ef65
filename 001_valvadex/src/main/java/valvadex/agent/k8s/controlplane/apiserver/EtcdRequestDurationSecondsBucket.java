package valvadex.agent.k8s.controlplane.apiserver;

/**
 * One bucket series: its labels, the upper bound le and the samples at or below it.
 */
public class EtcdRequestDurationSecondsBucket {
    private String operation;
    private String type;
    private String instance;
    private String le;
    private long cumulativeCount;

    public String getOperation() {
        return operation;
    }

    public String getType() {
        return type;
    }

    public String getInstance() {
        return instance;
    }

    public String getLe() {
        return le;
    }

    public long getCumulativeCount() {
        return cumulativeCount;
    }
}
