package valvadex.agent.util;

import io.kubernetes.client.informer.ResourceEventHandler;
import io.kubernetes.client.informer.SharedIndexInformer;
import io.kubernetes.client.informer.SharedInformerFactory;
import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodList;
import io.kubernetes.client.util.CallGenerator;
import io.kubernetes.client.util.CallGeneratorParams;
import io.kubernetes.client.util.Config;

import okhttp3.Call;

import valvadex.agent.Logger;
import valvadex.agent.networkpolicy.NetworkPolicyEventController;
import valvadex.kube.KubernetesJson;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.ThreadUtil;

/**
 * Keeps every pod of the cluster, by uid, from an informer over all namespaces. Each add, update
 * and delete is passed on to the network policy controller.
 */
public class KubernetesAPIHelper extends Thread {
	private static final int RETRY_MILLIS = 5000;

	private static KubernetesAPIHelper instance;

	private final StringKeyLinkedMap<V1Pod> allPod = new StringKeyLinkedMap<V1Pod>();
	private final NetworkPolicyEventController policyController;
	private volatile SharedIndexInformer<V1Pod> informer;
	private volatile boolean listFinished;

	KubernetesAPIHelper(NetworkPolicyEventController policyController) {
		this.policyController = policyController;
	}

	/**
	 * The first call starts the daemon thread that starts the informer.
	 */
	public synchronized static KubernetesAPIHelper getInstance() {
		if (instance == null) {
			instance = new KubernetesAPIHelper(NetworkPolicyEventController.getInstance());
			instance.setName("ValvaDex-KubernetesAPIHelper");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	/**
	 * The live map by pod uid; it changes under its own monitor, so lock it while iterating.
	 */
	public StringKeyLinkedMap<V1Pod> getAllPod() {
		return allPod;
	}

	/**
	 * True once the informer's first list is in the map. The informer hands events to the handler
	 * on its own thread, so its sync alone does not mean the map has every listed pod yet.
	 */
	public boolean isListAllPodFinished() {
		SharedIndexInformer<V1Pod> inf = informer;
		if (listFinished || inf == null || !inf.hasSynced()) {
			return listFinished;
		}
		synchronized (allPod) {
			for (V1Pod pod : inf.getIndexer().list()) {
				String uid = pod.getMetadata() == null ? null : pod.getMetadata().getUid();
				if (uid != null && !allPod.containsKey(uid)) {
					return false;
				}
			}
		}
		return listFinished = true;
	}

	/**
	 * Retries until the cluster client can be built; the informer then relists and rewatches on
	 * its own.
	 */
	public void run() {
		while (informer == null) {
			try {
				watch(Config.fromCluster());
			} catch (Throwable th) {
				Logger.println("KubernetesAPIHelper", 60, th);
				ThreadUtil.sleep(RETRY_MILLIS);
			}
		}
	}

	void watch(ApiClient client) {
		client.setJSON(KubernetesJson.create());
		client.setHttpClient(client.getHttpClient().newBuilder().addInterceptor(new KubernetesApiRetryInterceptor()).build());
		// 0 disables the read timeout, so idle watch connections are not cut.
		client.setReadTimeout(0);
		final CoreV1Api api = new CoreV1Api(client);
		SharedIndexInformer<V1Pod> podInformer = new SharedInformerFactory(client).sharedIndexInformerFor(
				new CallGenerator() {
					public Call generate(CallGeneratorParams params) throws ApiException {
						return api.listPodForAllNamespacesCall(false, null, null, null, null, null,
								params.resourceVersion, null, params.timeoutSeconds, params.watch, null);
					}
				}, V1Pod.class, V1PodList.class, 0L);
		podInformer.addEventHandler(new ResourceEventHandler<V1Pod>() {
			public void onAdd(V1Pod pod) {
				changed(null, pod);
			}

			public void onUpdate(V1Pod oldPod, V1Pod newPod) {
				changed(oldPod, newPod);
			}

			public void onDelete(V1Pod pod, boolean deletedFinalStateUnknown) {
				changed(pod, null);
			}
		});
		podInformer.run();
		informer = podInformer;
	}

	private void changed(V1Pod previous, V1Pod current) {
		try {
			V1Pod pod = current != null ? current : previous;
			String uid = pod.getMetadata() == null ? null : pod.getMetadata().getUid();
			if (uid == null) {
				return;
			}
			synchronized (allPod) {
				if (current == null) {
					allPod.remove(uid);
				} else {
					allPod.put(uid, current);
				}
			}
			policyController.onPodChanged(previous, current);
		} catch (Throwable th) {
			Logger.println("KubernetesAPIHelper", 10, th);
		}
	}
}
