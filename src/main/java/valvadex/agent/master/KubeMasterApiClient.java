package valvadex.agent.master;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1PodList;
import io.kubernetes.client.util.Config;

import java.io.IOException;

import valvadex.agent.Configure;
import valvadex.kube.KubernetesJson;

/**
 * Lists this node's pods with its own client; KubeApiHelper uses it when
 * collect_apiserver_metric_by_leader is set.
 */
public class KubeMasterApiClient {
    static KubeMasterApiClient instance;

    private ApiClient client;

    KubeMasterApiClient(ApiClient client) {
        this.client = client;
    }

    public synchronized static KubeMasterApiClient getInstance() {
        if (instance == null) {
            instance = new KubeMasterApiClient(null);
        }
        return instance;
    }

    /**
     * The pods whose spec.nodeName is this node, in one request. The client is built on the first
     * call, so a failure there is retried on the next.
     */
    public V1PodList send() throws IOException, ApiException {
        synchronized (this) {
            if (client == null) {
                ApiClient c = Config.fromCluster();
                c.setJSON(KubernetesJson.create());
                client = c;
            }
        }
        return new CoreV1Api(client).listPodForAllNamespaces(null, null, "spec.nodeName=" + Configure.getNodeName(),
                null, null, null, null, null, null, null);
    }
}
