/*
 * Receives each published policy event with the sorted UIDs of pods it selects.
 */
package valvadex.agent.networkpolicy;

import io.kubernetes.client.openapi.models.V1NetworkPolicy;

import java.util.List;

public interface NetworkPolicyEventSink {
    void publish(String eventType, V1NetworkPolicy policy, List<String> selectedPodUids);
}
