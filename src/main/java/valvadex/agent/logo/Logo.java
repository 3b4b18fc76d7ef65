/*
 * Prints the start banner to standard output as a three-line box, followed by a line with the
 * agent's full version.
 */
package valvadex.agent.logo;

import valvadex.Version;

/**
 * The start banner.
 */
public class Logo {
	public static void print() {
		System.out.println("  +------------------------------------+");
		System.out.println("  |  ValvaDex  Kubernetes node agent   |");
		System.out.println("  +------------------------------------+");
		System.out.println("  version " + Version.getAgentFullVersion());
	}
}
