/*
 * Runs in two steps: measure builds the packs and collect stamps and sends them. measure takes a
 * snapshot of PodVolumeMapper's pods and, for each EmptyDir volume with a folder on disk, builds a
 * pack tagged with the node, pod, namespace and volume name, holding the folder's size in bytes.
 * collect then sets the agent's current PCODE, OID and ONODE on each pack and sends it.
 */
package valvadex.agent.counter.task.facade;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.mapping.PodVolumeMapper;
import valvadex.agent.model.PodVolumeMappingEntity;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.StringKeyLinkedMap;

/**
 * Measures each emptyDir volume of the pods PodVolumeMapper knows (the pods of this node) in the
 * kubelet's pods folder, and sends one kube_pod_emptydir pack per volume to the agent's project.
 */
public class PodEmptyDirHelper {
	private static PodEmptyDirHelper instance;

	public synchronized static PodEmptyDirHelper getInstance() {
		if (instance == null) {
			instance = new PodEmptyDirHelper();
		}
		return instance;
	}

	/**
	 * PCODE and OID are read on every call, so a licence reload or reconnect shows up in the next
	 * round of packs.
	 */
	public void collect(long timestamp) throws IOException {
		SecurityMaster secu = SecurityMaster.getInstance();
		for (TagCountPack p : measure(timestamp)) {
			p.pcode = secu.PCODE;
			p.oid = secu.OID;
			p.onode = Configure.getInstance().ONODE;
			DataPackSender.send(p.oid, p.getPackType(), DataOutputX.toBytes(p));
		}
	}

	/**
	 * A volume whose folder does not exist (yet) is left out.
	 */
	List<TagCountPack> measure(long timestamp) throws IOException {
		Configure conf = Configure.getInstance();
		StringKeyLinkedMap<PodVolumeMappingEntity> map = PodVolumeMapper.getAllPodVolumeMapping();
		// valueArray copies the values, so mappings added or removed while the folders are walked
		// do not affect this loop.
		PodVolumeMappingEntity[] pods = map.valueArray(new PodVolumeMappingEntity[0]);
		List<TagCountPack> packs = new ArrayList<TagCountPack>();
		for (PodVolumeMappingEntity pod : pods) {
			String[] names = pod.getVolumeNameList().toStringArray();
			// The two lists match by position: the i-th type belongs to the i-th volume name.
			String[] types = pod.getVolumeTypeList().toStringArray();
			for (int i = 0; i < names.length; i++) {
				if (!"EmptyDir".equals(types[i])) {
					continue;
				}
				// With prefix "/host", pod uid "abc" and volume "cache", this gives
				// "/host/var/lib/kubelet/pods/abc/volumes/kubernetes.io~empty-dir/cache".
				Path dir = Paths.get(Configure.getSysPrefix() + "/var/lib/kubelet/pods/" + pod.getPodUid()
						+ "/volumes/kubernetes.io~empty-dir/" + names[i]);
				if (!Files.isDirectory(dir)) {
					continue;
				}
				TagCountPack p = new TagCountPack();
				p.category = "kube_pod_emptydir";
				p.time = timestamp;
				p.putTag("onode", conf.ONODE);
				p.putTag("onodeName", conf.ONODE_NAME);
				p.putTag("podUid", pod.getPodUid());
				p.putTag("podName", pod.getPodName());
				p.putTag("namespace", pod.getNamespace());
				p.putTag("volumeName", names[i]);
				p.put("used_bytes", size(dir));
				packs.add(p);
			}
		}
		return packs;
	}

	/**
	 * Bytes of the regular files below dir; links are not followed, and files that vanish while
	 * walking are skipped.
	 */
	private static long size(Path dir) throws IOException {
		// A one-element array lets the anonymous visitor add to the total, because a captured
		// local must be effectively final.
		final long[] total = new long[1];
		Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
				if (attrs.isRegularFile()) {
					total[0] += attrs.size();
				}
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFileFailed(Path file, IOException e) {
				// Returning CONTINUE skips a file that cannot be read or was deleted, instead of
				// failing the whole walk.
				return FileVisitResult.CONTINUE;
			}
		});
		return total[0];
	}
}
