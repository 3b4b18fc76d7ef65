/*
 * Node CPU and memory figures in one TagCountPack. CPU uses the eight jiffy counters of the
 * aggregate "cpu" line of /proc/stat, diffed against the counters kept in last from the previous
 * run. Every per-CPU line adds one to the core count. Memory values are read from /proc/meminfo
 * through CAdvisorHelper.meminfo.
 */
package valvadex.agent.counter.task;

import java.io.IOException;

import valvadex.agent.util.CAdvisorHelper;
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
				// Lines with fewer columns leave the missing counters at 0.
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
		// Two runs within one jiffy give a total of 0; the percentages are then left out rather
		// than divided by zero.
		if (total > 0) {
			// Busy time is everything but idle and iowait; with a total of 1000, idle 700 and
			// iowait 50, this gives 25.
			p.put("cpu_total", 100f * (total - d[3] - d[4]) / total);
			p.put("cpu_user", 100f * (d[0] + d[1]) / total);
			p.put("cpu_sys", 100f * (d[2] + d[5] + d[6]) / total);
			p.put("cpu_iowait", 100f * d[4] / total);
			p.put("cpu_steal", 100f * d[7] / total);
			p.put("cpu_idle", 100f * d[3] / total);
		}

		String mem = String.join("\n", NodeProcFiles.read("/proc/meminfo"));
		long memTotal = CAdvisorHelper.meminfo(mem, "MemTotal:");
		long free = CAdvisorHelper.meminfo(mem, "MemFree:");
		long buffers = CAdvisorHelper.meminfo(mem, "Buffers:");
		long cached = CAdvisorHelper.meminfo(mem, "Cached:");
		// Kernels before 3.14 have no MemAvailable.
		long available = mem.contains("MemAvailable:") ? CAdvisorHelper.meminfo(mem, "MemAvailable:") : free + buffers + cached;
		long swapTotal = CAdvisorHelper.meminfo(mem, "SwapTotal:");
		p.put("mem_total", memTotal);
		p.put("mem_free", free);
		p.put("mem_available", available);
		// Used memory is what is not available, so reclaimable cache does not count as used.
		p.put("mem_used", memTotal - available);
		p.put("mem_buffers", buffers);
		p.put("mem_cached", cached);
		if (memTotal > 0) {
			p.put("mem_pct", 100f * (memTotal - available) / memTotal);
		}
		p.put("swap_total", swapTotal);
		// Swap used is SwapTotal minus SwapFree.
		p.put("swap_used", swapTotal - CAdvisorHelper.meminfo(mem, "SwapFree:"));
		return p;
	}
}
