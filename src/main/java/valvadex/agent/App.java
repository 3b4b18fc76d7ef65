package valvadex.agent;

import valvadex.agent.boot.AgentBoot;
import valvadex.util.ThreadUtil;

/**
 * Program entry: boots the agent, then keeps the JVM alive, since every agent thread is a daemon.
 */
public class App {
	public static void main(String[] args) {
		AgentBoot.boot();
		while (true) {
			ThreadUtil.sleep(60000);
		}
	}
}
