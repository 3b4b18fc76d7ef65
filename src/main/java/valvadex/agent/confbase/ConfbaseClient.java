package valvadex.agent.confbase;

import valvadex.lang.value.MapValue;

/**
 * Holds the namespace to licence map the server pushes (see ControlHandler).
 */
public class ConfbaseClient {
	private static ConfbaseClient instance;

	public synchronized static ConfbaseClient getInstance() {
		if (instance == null) {
			instance = new ConfbaseClient();
		}
		return instance;
	}

	/**
	 * Namespace to licence text ("pcode-secret"). Replaced whole, never changed in place, so
	 * readers always see one consistent map.
	 */
	public volatile MapValue ns2licenseMap = new MapValue();
}
