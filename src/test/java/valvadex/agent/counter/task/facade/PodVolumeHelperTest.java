/*
 * Drives PodVolumeHelper's container-info listener with lists of container summaries and checks
 * which pods and container ids PodVolumeMapper then holds. A KubeApiHelper whose pod cache holds
 * pods a and b is swapped in as the singleton through reflection, so pod uids resolve without an
 * API server. The singleton and the mappings outlive the test, so finally restores the singleton
 * and removes the mappings.
 */
package valvadex.agent.counter.task.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1ContainerState;
import io.kubernetes.client.openapi.models.V1ContainerStateRunning;
import io.kubernetes.client.openapi.models.V1ContainerStatus;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1PersistentVolumeClaimVolumeSource;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodSpec;
import io.kubernetes.client.openapi.models.V1PodStatus;
import io.kubernetes.client.openapi.models.V1Volume;
import io.kubernetes.client.openapi.models.V1VolumeMount;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import valvadex.agent.mapping.PodVolumeMapper;
import valvadex.agent.model.ContainerSummary;
import valvadex.agent.util.CAdvisorHelper;
import valvadex.agent.util.KubeApiHelper;
import valvadex.util.StringKeyLinkedMap;

class PodVolumeHelperTest {
	private static V1Pod pod(String uid) {
		return new V1Pod().metadata(new V1ObjectMeta().uid(uid).name("pod-" + uid).namespace("ns"))
				.spec(new V1PodSpec()
						.addVolumesItem(new V1Volume().name("data")
								.persistentVolumeClaim(new V1PersistentVolumeClaimVolumeSource().claimName("claim-" + uid)))
						.addContainersItem(new V1Container().name("app")
								.addVolumeMountsItem(new V1VolumeMount().name("data").mountPath("/data"))))
				.status(new V1PodStatus().addContainerStatusesItem(new V1ContainerStatus().name("app")
						.containerID("containerd://cid-" + uid).state(new V1ContainerState().running(new V1ContainerStateRunning()))));
	}

	/**
	 * Only the pod uid is set, and that is all the listener reads from a summary here.
	 */
	private static ContainerSummary container(String podUid) {
		ContainerSummary c = new ContainerSummary();
		c.podUid = podUid;
		return c;
	}

	/**
	 * Sorting keeps the result independent of the map's insertion order.
	 */
	private static String mappedPods() {
		String[] keys = PodVolumeMapper.getAllPodVolumeMapping().keyArray();
		Arrays.sort(keys);
		return Arrays.toString(keys);
	}

	@Test
	void mapsThePodsOfListedContainersAndRemovesPodsThatLeft() throws Exception {
		KubeApiHelper api = new KubeApiHelper();
		// The cache is keyed by pod uid, matching the podUid values the summaries carry.
		StringKeyLinkedMap<V1Pod> cache = new StringKeyLinkedMap<V1Pod>();
		cache.put("a", pod("a"));
		cache.put("b", pod("b"));
		Field podsCache = KubeApiHelper.class.getDeclaredField("allPodsCache");
		podsCache.setAccessible(true);
		// The cache field is private, so reflection sets it on the new helper.
		podsCache.set(api, cache);
		Field instance = KubeApiHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		Object old = instance.get(null);
		// Replacing the singleton makes getInstance inside the listener return this helper; old is
		// kept for the restore.
		instance.set(null, api);
		CAdvisorHelper.ContainerInfoListener listener = PodVolumeHelper.getInstance().getContainerInfoListener();
		try {
			// Two containers of b, and one of a pod the API cache does not know yet.
			listener.onContainerSpecCache(new ContainerSummary[] { container("a"), container("b"), container("b"), container("new") });
			// Pod new has no cached pod and is skipped, and b's two containers map b only once.
			assertEquals("[a, b]", mappedPods());
			assertTrue(PodVolumeMapper.getAllContainerVolumeMapping().containsKey("cid-b"));

			// Only a remains, so b's pod and container mappings are dropped.
			listener.onContainerSpecCache(new ContainerSummary[] { container("a") });
			assertEquals("[a]", mappedPods());
			assertFalse(PodVolumeMapper.getAllContainerVolumeMapping().containsKey("cid-b"));
			assertTrue(PodVolumeMapper.getAllContainerVolumeMapping().containsKey("cid-a"));

			// A restarted container has a new id; the old entry goes with the remap.
			cache.get("a").getStatus().getContainerStatuses().get(0).containerID("containerd://cid-a2");
			listener.onContainerSpecCache(new ContainerSummary[] { container("a") });
			assertFalse(PodVolumeMapper.getAllContainerVolumeMapping().containsKey("cid-a"));
			assertTrue(PodVolumeMapper.getAllContainerVolumeMapping().containsKey("cid-a2"));
		} finally {
			// Restoring the singleton in finally brings the real one back even when an assert
			// fails.
			instance.set(null, old);
			PodVolumeMapper.removeMappingForDeletedPod("a");
			PodVolumeMapper.removeMappingForDeletedPod("b");
		}
	}
}
