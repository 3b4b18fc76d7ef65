package valvadex.agent.k8s.controlplane.apiserver;

import java.util.List;

/**
 * The histogram answered at /apiserver-request-duration-seconds; the JSON keys are the field names.
 */
public class ApiserverRequestDurationSeconds {
    private List<ApiserverRequestDurationSecondsBucket> buckets;
    private List<ApiserverRequestDurationSecondsCount> count;
    private List<ApiserverRequestDurationSecondsSum> sum;

    public List<ApiserverRequestDurationSecondsBucket> getBuckets() {
        return buckets;
    }

    public List<ApiserverRequestDurationSecondsCount> getCount() {
        return count;
    }

    public List<ApiserverRequestDurationSecondsSum> getSum() {
        return sum;
    }
}
