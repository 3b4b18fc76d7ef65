package valvadex.agent.tools;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valvadex.agent.Configure;

/**
 * Finds the id of the container the agent runs in.
 */
public class KubeUtil {
	/**
	 * 64 hex characters; null when the agent does not run in a container or no id was found.
	 */
	public static String container_id;

	private static final Pattern ID = Pattern.compile("[0-9a-f]{64}");

	/**
	 * Reads proc/self/cgroup under host_path_prefix (cgroup v1 paths end in the container id),
	 * else the container folders named in proc/self/mountinfo (cgroup v2; sandbox folders are
	 * the pod's, not the container's).
	 */
	public static void loadContainerId() {
		String prefix = Configure.getSysPrefix();
		String id = find(new File(prefix + "/proc/self/cgroup"), null);
		container_id = id != null ? id : find(new File(prefix + "/proc/self/mountinfo"), "/containers/");
	}

	private static String find(File f, String marker) {
		try {
			List<String> lines = Files.readAllLines(f.toPath());
			for (String line : lines) {
				if (marker != null && !line.contains(marker)) {
					continue;
				}
				String last = null;
				Matcher m = ID.matcher(line);
				while (m.find()) {
					last = m.group();
				}
				if (last != null) {
					return last;
				}
			}
		} catch (Exception e) {
			// no such file: not in a container
		}
		return null;
	}
}
