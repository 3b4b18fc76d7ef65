package valvadex.agent.counter.task;

import java.io.IOException;
import java.util.Map;

import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.TagCountPack;

/**
 * Node network totals over every interface but lo, from /proc/1/net/dev: bits and packets per
 * second (summed per interface, so an interface that comes or goes does not skew them), errors
 * and drops as raw counters.
 */
public class NodeNetworkInfo implements IGeneralProcesser {
	private Map<String, long[]> last;
	private long lastTime;

	@Override
	public AbstractPack process(long timestamp) throws IOException {
		TagCountPack p = NodeProcFiles.pack("node_network", timestamp);
		Map<String, long[]> cur = NodeProcFiles.netDev();
		float[] rates = new float[4];
		long[] counts = new long[4];
		for (Map.Entry<String, long[]> e : cur.entrySet()) {
			float[] r = rates(e.getValue(), last == null ? null : last.get(e.getKey()), timestamp - lastTime);
			long[] v = e.getValue();
			for (int i = 0; i < 4; i++) {
				rates[i] += r[i];
			}
			counts[0] += v[2];
			counts[1] += v[3];
			counts[2] += v[6];
			counts[3] += v[7];
		}
		last = cur;
		lastTime = timestamp;
		p.put("network_rbps", rates[0]);
		p.put("network_riops", rates[1]);
		p.put("network_wbps", rates[2]);
		p.put("network_wiops", rates[3]);
		p.put("network_rerror", counts[0]);
		p.put("network_rdropped", counts[1]);
		p.put("network_werror", counts[2]);
		p.put("network_wdropped", counts[3]);
		return p;
	}

	/**
	 * {rx bits/s, rx packets/s, tx bits/s, tx packets/s} of one interface; zeros without an
	 * earlier reading.
	 */
	static float[] rates(long[] v, long[] before, long millis) {
		if (before == null) {
			return new float[4];
		}
		return new float[] { NodeProcFiles.rate(v[0] * 8, before[0] * 8, millis), NodeProcFiles.rate(v[1], before[1], millis),
				NodeProcFiles.rate(v[4] * 8, before[4] * 8, millis), NodeProcFiles.rate(v[5], before[5], millis) };
	}
}
