/*
 * One pack listing, for each interface but lo, the same rates and counters as NodeNetworkInfo.
 * Readings and their time are kept in last and lastTime between runs, as the base for the next
 * rates.
 */
package valvadex.agent.counter.task;

import java.io.IOException;
import java.util.Map;

import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.FloatValue;
import valvadex.lang.value.ListValue;

/**
 * The figures of NodeNetworkInfo for each interface but lo: one pack whose fields are
 * index-aligned lists, element i of every list describing the interface at element i of
 * "interface".
 */
public class NodeNetworkInfoEx implements IGeneralProcesser {
	private static final String[] RATES = { "network_rbps", "network_riops", "network_wbps", "network_wiops" };
	private static final String[] COUNTS = { "network_rerror", "network_rdropped", "network_werror", "network_wdropped" };
	/**
	 * Positions in a netDev array (rx errs, rx drop, tx errs, tx drop), paired by index with
	 * COUNTS.
	 */
	private static final int[] COUNT_INDEX = { 2, 3, 6, 7 };

	private Map<String, long[]> last;
	private long lastTime;

	@Override
	public AbstractPack process(long timestamp) throws IOException {
		TagCountPack p = NodeProcFiles.pack("node_network_ex", timestamp);
		Map<String, long[]> cur = NodeProcFiles.netDev();
		ListValue names = new ListValue();
		// Slots 0 to 3 hold the rates in RATES order; slots 4 to 7 hold the counters in COUNTS
		// order.
		ListValue[] lists = new ListValue[8];
		for (int i = 0; i < 8; i++) {
			lists[i] = new ListValue();
		}
		for (Map.Entry<String, long[]> e : cur.entrySet()) {
			names.add(e.getKey());
			// On the first run, or for an interface absent last time, there is no earlier reading,
			// so its rates are zero.
			float[] r = NodeNetworkInfo.rates(e.getValue(), last == null ? null : last.get(e.getKey()), timestamp - lastTime);
			for (int i = 0; i < 4; i++) {
				lists[i].add(new FloatValue(r[i]));
				// Raw cumulative counters, not changes since the last run.
				lists[i + 4].add(e.getValue()[COUNT_INDEX[i]]);
			}
		}
		// The lists follow netDev's insertion order, which is the order of lines in the file.
		last = cur;
		lastTime = timestamp;
		p.put("interface", names);
		for (int i = 0; i < 4; i++) {
			p.put(RATES[i], lists[i]);
			p.put(COUNTS[i], lists[i + 4]);
		}
		return p;
	}
}
