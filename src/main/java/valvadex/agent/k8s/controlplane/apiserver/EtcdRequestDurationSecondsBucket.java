package valvadex.agent.k8s.controlplane.apiserver;

/**
 * One bucket series: its labels, the upper bound le and the samples at or below it.
 */
public class EtcdRequestDurationSecondsBucket extends EtcdRequestLabels {
    private String le;
    private long cumulativeCount;

    public String getLe() {
        return le;
    }

    public long getCumulativeCount() {
        return cumulativeCount;
    }
}
