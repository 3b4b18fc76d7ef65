package valvadex.agent.counter.task;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import valvadex.agent.Configure;
import valvadex.lang.pack.TagCountPack;

/**
 * Reading of the node's kernel files under Configure.getSysPrefix(), shared by the server tasks.
 */
final class NodeProcFiles {
	private NodeProcFiles() {
	}

	static List<String> read(String path) throws IOException {
		return Files.readAllLines(Paths.get(Configure.getSysPrefix() + path));
	}

	static TagCountPack pack(String category, long time) {
		Configure conf = Configure.getInstance();
		TagCountPack p = new TagCountPack();
		p.category = category;
		p.time = time;
		p.putTag("onode", conf.ONODE);
		p.putTag("onodeName", conf.ONODE_NAME);
		return p;
	}

	/**
	 * Per-second rate of a counter; 0 without an earlier reading (millis <= 0) or after a counter
	 * reset.
	 */
	static float rate(long now, long before, long millis) {
		return millis <= 0 || now < before ? 0f : (now - before) * 1000f / millis;
	}

	/**
	 * /proc/1/net/dev (the node's namespace, not the agent's) without lo: per interface {rx bytes, rx packets, rx errs, rx drop, tx bytes,
	 * tx packets, tx errs, tx drop}.
	 */
	static Map<String, long[]> netDev() throws IOException {
		Map<String, long[]> m = new LinkedHashMap<String, long[]>();
		for (String line : read("/proc/1/net/dev")) {
			int c = line.indexOf(':');
			if (c < 0) {
				continue;
			}
			String name = line.substring(0, c).trim();
			if (name.equals("lo")) {
				continue;
			}
			String[] f = line.substring(c + 1).trim().split("\\s+");
			long[] v = new long[8];
			for (int i = 0; i < 4; i++) {
				v[i] = Long.parseLong(f[i]);
				v[i + 4] = Long.parseLong(f[i + 8]);
			}
			m.put(name, v);
		}
		return m;
	}
}
