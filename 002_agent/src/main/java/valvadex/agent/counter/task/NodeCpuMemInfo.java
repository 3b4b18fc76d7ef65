package valvadex.agent.counter.task;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.TagCountPack;

/**
 * Node CPU (percent of all cores since the last run, from /proc/stat) and memory (bytes, from
 * /proc/meminfo). The first run measures since boot.
 */
public class NodeCpuMemInfo implements IGeneralProcesser {
	// user nice system idle iowait irq softirq steal
	private long[] last = new long[8];

	@Override
	public AbstractPack process(long timestamp) throws IOException {
		TagCountPack p = NodeProcFiles.pack("node_cpu_mem", timestamp);
		long[] cur = new long[8];
		int cores = 0;
		for (String line : NodeProcFiles.read("/proc/stat")) {
			String[] f = line.trim().split("\\s+");
			if (f[0].equals("cpu")) {
				for (int i = 0; i < 8 && i + 1 < f.length; i++) {
					cur[i] = Long.parseLong(f[i + 1]);
				}
			} else if (f[0].startsWith("cpu")) {
				cores++;
			}
		}
		long[] d = new long[8];
		long total = 0;
		for (int i = 0; i < 8; i++) {
			d[i] = cur[i] - last[i];
			total += d[i];
		}
		last = cur;
		p.put("cpu_core", cores);
		if (total > 0) {
			p.put("cpu_total", 100f * (total - d[3] - d[4]) / total);
			p.put("cpu_user", 100f * (d[0] + d[1]) / total);
			p.put("cpu_sys", 100f * (d[2] + d[5] + d[6]) / total);
			p.put("cpu_iowait", 100f * d[4] / total);
			p.put("cpu_steal", 100f * d[7] / total);
			p.put("cpu_idle", 100f * d[3] / total);
		}

		Map<String, Long> mem = new HashMap<String, Long>();
		for (String line : NodeProcFiles.read("/proc/meminfo")) {
			int c = line.indexOf(':');
			String[] v = line.substring(c + 1).trim().split("\\s+");
			mem.put(line.substring(0, c), Long.parseLong(v[0]) * (v.length > 1 ? 1024L : 1L));
		}
		long memTotal = mem.getOrDefault("MemTotal", 0L);
		long free = mem.getOrDefault("MemFree", 0L);
		long buffers = mem.getOrDefault("Buffers", 0L);
		long cached = mem.getOrDefault("Cached", 0L);
		// Kernels before 3.14 have no MemAvailable.
		long available = mem.getOrDefault("MemAvailable", free + buffers + cached);
		long swapTotal = mem.getOrDefault("SwapTotal", 0L);
		p.put("mem_total", memTotal);
		p.put("mem_free", free);
		p.put("mem_available", available);
		p.put("mem_used", memTotal - available);
		p.put("mem_buffers", buffers);
		p.put("mem_cached", cached);
		if (memTotal > 0) {
			p.put("mem_pct", 100f * (memTotal - available) / memTotal);
		}
		p.put("swap_total", swapTotal);
		p.put("swap_used", swapTotal - mem.getOrDefault("SwapFree", 0L));
		return p;
	}
}
