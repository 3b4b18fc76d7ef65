/*
 * Runs a single background daemon thread that periodically rebuilds a list of container metadata
 * packs from the cached pods. It makes one pack per container, tagged with pod, namespace, image
 * and the pod's first owner reference. The thread waits for configuration, aligns its first run to
 * a count_interval boundary, then repeats every two workload-collection intervals. Each run
 * replaces the stored list, which callers read through getContainerMetaTagCountPacks; nothing here
 * sends the packs.
 */
package valvadex.agent.processor;

import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1OwnerReference;
import io.kubernetes.client.openapi.models.V1Pod;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.kube.PodContainers;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.ThreadUtil;

public class ProcessorMeta extends Thread {

	private static ProcessorMeta instance;
	private final SecurityMaster secu = SecurityMaster.getInstance();
	private static final String KUBERNETES_CONTAINER_META_TEXT = "kubeContainerMeta";
	// Latest container metadata packs
	private List<TagCountPack> containerMetaTagCountPacks = new ArrayList<>();

	private ProcessorMeta() {
	}

	/**
	 * The first call creates, names and starts the thread; synchronized so concurrent first calls
	 * start only one thread.
	 */
	public static synchronized ProcessorMeta getInstance() {
		if (instance == null) {
			instance = new ProcessorMeta();
			instance.setName(KUBERNETES_CONTAINER_META_TEXT);
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	public List<TagCountPack> getContainerMetaTagCountPacks() {
		return containerMetaTagCountPacks;
	}

	public void setContainerMetaTagCountPacks(List<TagCountPack> containerMetaTagCountPacks) {
		this.containerMetaTagCountPacks = containerMetaTagCountPacks;
	}

	@Override
	public void run() {
		final Configure conf = Configure.getInstance();
		conf.waitForInit();

		// count_interval is divided by 1000 before being used as the alignment cycle in sleepx.
		sleepx(conf.count_interval / 1000);

		// Twice the workload collection interval
		int interval = conf.collect_workload_interval * 2;

		while (true) {
			try {
				Logger.println("ProcessorMeta", "Starting container metadata collection at " + System.currentTimeMillis());

				final long time = System.currentTimeMillis();

				// Process container metadata
				processContainerMeta(time);

				// Sleep for the configured interval
				ThreadUtil.sleep(interval);
			} catch (Exception e) {
				Logger.println("ProcessorMeta", "Error processing container metadata: " + e.getMessage());
			}
		}
	}

	/**
	 * After a fixed 2000 sleep, polls every 200 until the current epoch second is a multiple of
	 * cycle. With cycle 5, second 1003 gives next 1000 and keeps waiting, while second 1005
	 * breaks.
	 */
	private void sleepx(int cycle) {
		ThreadUtil.sleep(2000);
		while (true) {
			long now = System.currentTimeMillis() / 1000;
			long next = now / cycle * cycle;
			if (now == next) {
				break;
			}
			ThreadUtil.sleep(200);
		}
	}

	/**
	 * Process container metadata
	 * 
	 * @param time Current time
	 */
	private void processContainerMeta(long time) {
		List<TagCountPack> packs = new ArrayList<>();

		Logger.println("ProcessorMeta", "Processing container metadata at " + time);

		try {
			// Get all pods from Kubernetes API
			StringKeyLinkedMap<V1Pod> allPods = KubernetesAPIHelper.getInstance().getAllPod();
			StringKeyLinkedMap.StringKeyLinkedEntry<V1Pod> podEntry;

			Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<V1Pod>> podEntries = allPods.entries();
			Logger.println("ProcessorMeta", "Found " + allPods.size() + " pods in the cache");

			while (podEntries.hasMoreElements()) {
				podEntry = podEntries.nextElement();
				V1Pod pod = podEntry.getValue();

				if (pod == null || pod.getMetadata() == null)
					continue;

				String podName = pod.getMetadata().getName();
				String podUid = pod.getMetadata().getUid();
				String namespace = pod.getMetadata().getNamespace();

				// Extract owner information
				String ownerName = null;
				String ownerUid = null;
				String ownerKind = null;

				if (pod.getMetadata().getOwnerReferences() != null && !pod.getMetadata().getOwnerReferences().isEmpty()) {
					// Only the first owner reference is used, even when a pod has several.
					V1OwnerReference owner = pod.getMetadata().getOwnerReferences().get(0);
					ownerName = owner.getName();
					ownerUid = owner.getUid();
					ownerKind = owner.getKind();
				}

				// Get container specifications from the unified resolver.
				if (pod.getSpec() != null) {
					// Tags for optional values (container ID, image, owner fields) are added only
					// when non-null. Container name, pod name, pod UID and namespace are put
					// unconditionally.
					for (PodContainers.Entry entry : PodContainers.entries(pod)) {
						V1Container container = entry.spec;
						String containerName = container.getName();
						String image = container.getImage();
						String containerId = entry.id;

						TagCountPack pack = new TagCountPack();
						pack.category = "kube_container_meta";
						pack.time = time;
						pack.pcode = secu.PCODE;
						pack.oid = secu.OID;

						if (containerId != null) {
							pack.putTag("containerId", containerId);
						}
						pack.putTag("containerName", containerName);
						pack.putTag("podName", podName);
						pack.putTag("podUid", podUid);
						pack.putTag("namespace", namespace);
						if (image != null) {
							pack.putTag("image", image);
						}
						if (ownerName != null) {
							pack.putTag("ownerName", ownerName);
						}
						if (ownerUid != null) {
							pack.putTag("ownerUid", ownerUid);
						}
						if (ownerKind != null) {
							pack.putTag("ownerKind", ownerKind);
						}

						packs.add(pack);
					}
				}
			}

			Logger.println("ProcessorMeta", "Processed " + packs.size() + " container metadata entries");
		} catch (Exception e) {
			// Packs built before a failure are kept, because the partial list is still stored
			// below.
			Logger.println("ProcessorMeta", "Error processing container metadata: " + e.getMessage());
		}

		// Runs after the try block, so every cycle replaces the list, even when it is empty.
		setContainerMetaTagCountPacks(packs);
	}

	/**
	 * Parse container ID from full container ID string
	 * 
	 * @param fullContainerId Full container ID string (e.g.,
	 *                        "containerd://abc123")
	 * @return Parsed container ID (e.g., "abc123")
	 */
	private static String parseContainerId(String fullContainerId) {
		// Everything up to and including the first "://" is dropped; an ID without that separator
		// is returned unchanged.
		if (fullContainerId == null) {
			return null;
		}

		// Container ID format is typically: "containerd://hash" or
		// "docker://hash"
		if (fullContainerId.contains("://")) {
			return fullContainerId.substring(fullContainerId.indexOf("://") + 3);
		}

		return fullContainerId;
	}
}
