package valvadex.agent.k8s.controlplane.apiserver;

import java.util.List;

/**
 * The histogram answered at /etcd-request-duration-seconds; the JSON keys are the field names.
 */
public class EtcdRequestDurationSeconds {
    private List<EtcdRequestDurationSecondsBucket> buckets;
    private List<EtcdRequestDurationSecondsCount> count;
    private List<EtcdRequestDurationSecondsSum> sum;

    public List<EtcdRequestDurationSecondsBucket> getBuckets() {
        return buckets;
    }

    public List<EtcdRequestDurationSecondsCount> getCount() {
        return count;
    }

    public List<EtcdRequestDurationSecondsSum> getSum() {
        return sum;
    }
}
