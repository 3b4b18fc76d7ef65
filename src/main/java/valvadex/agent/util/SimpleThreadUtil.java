package valvadex.agent.util;

public class SimpleThreadUtil {
	/**
	 * Runs r once on a new daemon thread.
	 */
	public static void runAsync(Runnable r) {
		Thread t = new Thread(r, "valvadex-async");
		t.setDaemon(true);
		t.start();
	}
}
