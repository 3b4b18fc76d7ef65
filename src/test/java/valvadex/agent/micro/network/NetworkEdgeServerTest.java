/*
 * Checks that NetworkEdgeServer queues a network-edge pack only when the pack carries this agent's
 * node number. It also checks the three cases that make NetworkEdgeStartup refuse or reject a
 * start. The server test writes two length-prefixed frames over loopback and reads back what
 * reached the agent's send queue through QueuedPacks.
 */
package valvadex.agent.micro.network;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.net.QueuedPacks;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.TagCountPack;

class NetworkEdgeServerTest {

    private static TagCountPack edge(int onode, String name) {
        // Every edge pack gets this agent's PCODE and OID, so the onode value is the only field
        // that differs between the two frames.
        TagCountPack p = new TagCountPack();
        p.category = "kube_network_edge_v1alpha1";
        p.pcode = SecurityMaster.getInstance().PCODE;
        p.oid = SecurityMaster.getInstance().OID;
        p.onode = onode;
        p.putTag("edge", name);
        return p;
    }

    @Test
    void forwardsThisAgentsEdgePackAndRefusesAnotherNodes() throws Exception {
        int onode = Configure.getInstance().ONODE;
        // Empties packs queued by earlier tests so they cannot be counted here.
        QueuedPacks.drain(0);
        // Port 0 lets the system pick a free port, which getPort reports.
        try (NetworkEdgeServer server = new NetworkEdgeServer(0);
                Socket s = new Socket(InetAddress.getLoopbackAddress(), server.getPort())) {
            DataOutputX out = new DataOutputX(s.getOutputStream());
            // The other node's frame is written first; the ordering argument in the loop comment
            // below depends on this.
            out.writeIntBytes(DataOutputX.toBytes(edge(onode + 1, "other-node")));
            out.writeIntBytes(DataOutputX.toBytes(edge(onode, "this-node")));
            out.flush();

            // frames are read in order, so once this node's pack is queued the other was handled
            List<String> edges = new ArrayList<String>();
            // Polls for up to five seconds, each drain waiting at most 200 ms for its first pack.
            long end = System.currentTimeMillis() + 5000;
            while (!edges.contains("this-node") && System.currentTimeMillis() < end) {
                for (AbstractPack p : QueuedPacks.drain(200)) {
                    // Other packs may be queued at the same time, so only this category is
                    // collected.
                    if (p instanceof TagCountPack && "kube_network_edge_v1alpha1".equals(((TagCountPack) p).category)) {
                        edges.add(((TagCountPack) p).getTagString("edge"));
                    }
                }
            }
            assertEquals(List.of("this-node"), edges);
        }
    }

    @Test
    void startupIsOffForPortZeroOrAnotherNodeAndRejectsABadPort() throws IOException {
        // A new Configure is used here, so the shared instance is left unchanged.
        Configure conf = new Configure();
        conf.network_edge_ingest_port = 0;
        assertNull(NetworkEdgeStartup.start(conf));

        // 70000 is above the largest TCP port, 65535, and the start throws instead of returning
        // null.
        conf.network_edge_ingest_port = 70000;
        assertThrows(IllegalArgumentException.class, () -> NetworkEdgeStartup.start(conf));

        conf.network_edge_ingest_port = 1;
        // The nanoTime suffix keeps the name from matching this node, so start gives null even
        // with a valid port.
        conf.network_edge_ingest_node = "some-other-node-" + System.nanoTime();
        assertNull(NetworkEdgeStartup.start(conf));
    }
}
