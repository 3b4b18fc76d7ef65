/*
 * Keeps PodVolumeMapper matched to the containers in each new CAdvisor spec cache. Each distinct
 * pod uid is looked up once in the API cache and its volumes are mapped. Any mapped pod whose uid
 * is not in the current specs is then removed. A uid that is in the specs but missing from the
 * cache is still counted as live, so its old mapping stays.
 */
package valvadex.agent.counter.task.facade;

import io.kubernetes.client.openapi.models.V1Pod;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import valvadex.agent.Logger;
import valvadex.agent.mapping.PodVolumeMapper;
import valvadex.agent.model.ContainerSummary;
import valvadex.agent.util.CAdvisorHelper;
import valvadex.agent.util.KubeApiHelper;

/**
 * Keeps PodVolumeMapper in step with the node's containers: each new spec cache maps the pods of
 * its containers and removes the pods none of them belongs to any more.
 */
public class PodVolumeHelper {
	private static PodVolumeHelper instance;

	public synchronized static PodVolumeHelper getInstance() {
		if (instance == null) {
			instance = new PodVolumeHelper();
		}
		return instance;
	}

	private final CAdvisorHelper.ContainerInfoListener listener = new CAdvisorHelper.ContainerInfoListener() {
		@Override
		public void onContainerSpecCache(ContainerSummary[] specs) {
			try {
				KubeApiHelper api = KubeApiHelper.getInstance();
				Set<String> podUids = new HashSet<String>();
				for (ContainerSummary c : specs) {
					// add returns false for a uid already seen, so a pod with several containers
					// is fetched and mapped only once.
					if (podUids.add(c.podUid)) {
						V1Pod pod = api.getPodFromCache(c.podUid);
						if (pod != null) {
							PodVolumeMapper.mapVolumeToPodAndContainer(pod);
						}
					}
				}
				// keyArray takes a snapshot, so mappings can be removed while looping over them.
				for (String podUid : PodVolumeMapper.getAllPodVolumeMapping().keyArray()) {
					if (!podUids.contains(podUid)) {
						PodVolumeMapper.removeMappingForDeletedPod(podUid);
					}
				}
			} catch (IOException e) {
				// An IOException stops the update partway: the pods after it are not mapped and
				// nothing is removed in that round.
				Logger.println("PVH001", 30, e);
			}
		}
	};

	public CAdvisorHelper.ContainerInfoListener getContainerInfoListener() {
		return listener;
	}
}
