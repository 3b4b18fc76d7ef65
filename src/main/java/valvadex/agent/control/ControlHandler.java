package valvadex.agent.control;

import valvadex.agent.Logger;
import valvadex.agent.confbase.ConfbaseClient;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import valvadex.util.RequestQueue;

/**
 * Handles the packs the server sends on the session, on its own daemon thread. A ParamPack whose
 * NS2LICENSE entry is a MapValue (namespace to licence text) replaces
 * ConfbaseClient.ns2licenseMap; any other pack is logged and dropped.
 */
public class ControlHandler extends Thread {
	public static final String NS2LICENSE = "ns2license";

	private static ControlHandler instance;

	public synchronized static ControlHandler getInstance() {
		if (instance == null) {
			instance = new ControlHandler();
			instance.setName("valvadex-control");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	private final RequestQueue<AbstractPack> queue = new RequestQueue<AbstractPack>(100);

	public void add(AbstractPack p) {
		if (!queue.put(p)) {
			Logger.println("CTRL01", 10, "control queue full, dropped pack type " + p.getPackType());
		}
	}

	@Override
	public void run() {
		while (true) {
			try {
				AbstractPack p = queue.get(1000);
				if (p != null) {
					handle(p);
				}
			} catch (Throwable t) {
				Logger.println("CTRL02", 10, t);
			}
		}
	}

	private void handle(AbstractPack p) {
		Value map = p instanceof ParamPack ? ((ParamPack) p).map.get(NS2LICENSE) : null;
		if (map instanceof MapValue) {
			ConfbaseClient.getInstance().ns2licenseMap = (MapValue) map;
			Logger.println("CTRL03", "namespace licences: " + ((MapValue) map).size());
			return;
		}
		Logger.println("CTRL04", 10, "dropped control pack type " + p.getPackType());
	}
}
