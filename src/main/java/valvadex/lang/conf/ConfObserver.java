package valvadex.lang.conf;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runnables run after each configuration reload; one per name, a later add replaces an earlier one.
 */
public class ConfObserver {
	private static final Map<String, Runnable> observers = new LinkedHashMap<String, Runnable>();

	public static synchronized void add(String name, Runnable r) {
		observers.put(name, r);
	}

	public static void run() {
		Runnable[] list;
		synchronized (ConfObserver.class) {
			list = observers.values().toArray(new Runnable[0]);
		}
		for (Runnable r : list) {
			try {
				r.run();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
}
