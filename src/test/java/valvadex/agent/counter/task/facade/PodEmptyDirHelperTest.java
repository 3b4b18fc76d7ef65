/*
 * Builds a pod with two emptyDir volumes and one configMap volume and registers it with
 * PodVolumeMapper. It then lays out kubelet volume folders under a temporary host prefix and
 * checks that measure yields one kube_pod_emptydir pack carrying the size of the only existing
 * emptyDir folder. The prefix and the pod mapping are shared state, so both are undone in finally.
 */
package valvadex.agent.counter.task.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.kubernetes.client.openapi.models.V1ConfigMapVolumeSource;
import io.kubernetes.client.openapi.models.V1EmptyDirVolumeSource;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodSpec;
import io.kubernetes.client.openapi.models.V1PodStatus;
import io.kubernetes.client.openapi.models.V1Volume;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvadex.agent.Configure;
import valvadex.agent.mapping.PodVolumeMapper;
import valvadex.lang.pack.TagCountPack;

class PodEmptyDirHelperTest {
	@TempDir
	Path root;

	@Test
	void measuresEachEmptyDirFolderOfTheMappedPods() throws Exception {
		V1Pod pod = new V1Pod().metadata(new V1ObjectMeta().uid("uid-1").name("web").namespace("shop"))
				.spec(new V1PodSpec()
						.addVolumesItem(new V1Volume().name("cache").emptyDir(new V1EmptyDirVolumeSource()))
						.addVolumesItem(new V1Volume().name("cfg").configMap(new V1ConfigMapVolumeSource().name("cfg")))
						.addVolumesItem(new V1Volume().name("scratch").emptyDir(new V1EmptyDirVolumeSource())))
				.status(new V1PodStatus());
		// measure works from the pods the mapper knows, so the pod is registered before any folder
		// is measured.
		PodVolumeMapper.mapVolumeToPodAndContainer(pod);
		String pods = "var/lib/kubelet/pods/uid-1/volumes/";
		Path cache = Files.createDirectories(root.resolve(pods + "kubernetes.io~empty-dir/cache/sub"));
		Files.write(cache.resolve("a"), new byte[100]);
		// b sits in the cache folder, one level above sub, so files in nested folders are summed
		// too.
		Files.write(cache.resolve("../b"), new byte[50]);
		// The link to a adds nothing, since 100 + 50 = 150, so a linked file isn't counted a
		// second time.
		Files.createSymbolicLink(cache.resolve("link"), cache.resolve("a"));
		// The configMap folder is not measured, and "scratch" has no folder yet.
		Files.write(Files.createDirectories(root.resolve(pods + "kubernetes.io~configmap/cfg")).resolve("c"), new byte[70]);

		String oldPrefix = Configure.getInstance().host_path_prefix;
		Configure.getInstance().host_path_prefix = root.toString();
		try {
			// The argument 42 becomes the pack time.
			List<TagCountPack> packs = PodEmptyDirHelper.getInstance().measure(42L);
			assertEquals(1, packs.size());
			TagCountPack p = packs.get(0);
			assertEquals("kube_pod_emptydir", p.category);
			assertEquals(42L, p.time);
			assertEquals("cache", p.getTagString("volumeName"));
			assertEquals("shop", p.getTagString("namespace"));
			assertEquals("web", p.getTagString("podName"));
			assertEquals(150L, p.fields.getLong("used_bytes"));
		} finally {
			Configure.getInstance().host_path_prefix = oldPrefix;
			// The mapping is static, so it is removed here to keep it from leaking into other
			// tests.
			PodVolumeMapper.removeMappingForDeletedPod("uid-1");
		}
	}
}
