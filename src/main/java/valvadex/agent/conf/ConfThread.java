package valvadex.agent.conf;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registry of the agent's long-running threads.
 */
public class ConfThread {
	public static final List<Thread> threads = new CopyOnWriteArrayList<Thread>();

	public static void valvadex(Thread t) {
		threads.add(t);
	}
}
