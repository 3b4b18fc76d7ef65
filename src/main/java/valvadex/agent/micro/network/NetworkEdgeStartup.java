/*
 * Decides from Configure whether this agent opens the loopback network edge ingest server, and
 * starts it on the configured port.
 */
package valvadex.agent.micro.network;

import java.io.IOException;

import valvadex.agent.Configure;

public class NetworkEdgeStartup {

    /**
     * Returns null when network_edge_ingest_port is 0 or network_edge_ingest_node names another
     * node. A port outside 1..65535 throws IllegalArgumentException.
     */
    public static NetworkEdgeServer start(Configure conf) throws IOException {
        int port = conf.network_edge_ingest_port;
        if (port == 0) {
            return null;
        }
        // Zero is handled above, so only negative or too-large ports reach this check.
        if (port < 0 || port > 65535) {
            throw new IllegalArgumentException("network_edge_ingest_port=" + port);
        }
        String node = conf.network_edge_ingest_node;
        // The node name is trimmed before comparing, and a blank setting lets every node start the
        // server.
        if (node != null && !node.trim().isEmpty() && !node.trim().equals(Configure.getNodeName())) {
            return null;
        }
        return new NetworkEdgeServer(port);
    }
}
