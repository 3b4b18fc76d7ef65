/*
 * Checks that KubeUtil.loadContainerId takes the container id from proc/self/cgroup under
 * host_path_prefix, falls back to proc/self/mountinfo when the cgroup line names no container, and
 * leaves null when neither gives one.
 */
package valvadex.agent.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvadex.agent.Configure;

class KubeUtilTest {
	@Test
	void containerIdFromCgroupElseFromContainerMounts(@TempDir Path root) throws Exception {
		Configure conf = Configure.getInstance();
		String prefix = conf.host_path_prefix;
		String v1 = "1".repeat(64), docker = "d".repeat(64), sandbox = "5".repeat(64);
		Path proc = Files.createDirectories(root.resolve("proc/self"));
		// Points the reads at the temp dir; the shared Configure value is restored in finally.
		conf.host_path_prefix = root.toString();
		try {
			Files.writeString(proc.resolve("cgroup"), "12:pids:/kubepods/burstable/pod7/" + v1 + "\n");
			KubeUtil.loadContainerId();
			assertEquals(v1, KubeUtil.container_id);

			// cgroup v2 in its own namespace names no container; the container's own files do
			Files.writeString(proc.resolve("cgroup"), "0::/\n");
			// The sandbox mount comes first, yet the docker one is expected, so the containerd
			// sandbox path is not taken as the id.
			Files.writeString(proc.resolve("mountinfo"),
					"901 900 0:52 /var/lib/containerd/io.containerd.grpc.v1.cri/sandboxes/" + sandbox + "/hostname /etc/hostname rw - ext4 /dev/sda1 rw\n"
					+ "902 900 0:52 /var/lib/docker/containers/" + docker + "/hosts /etc/hosts rw - ext4 /dev/sda1 rw\n");
			KubeUtil.loadContainerId();
			assertEquals(docker, KubeUtil.container_id);

			Files.delete(proc.resolve("mountinfo"));
			KubeUtil.loadContainerId();
			// With a bare cgroup v2 line and no mountinfo, the earlier id is cleared to null.
			assertNull(KubeUtil.container_id);
		} finally {
			conf.host_path_prefix = prefix;
		}
	}
}
