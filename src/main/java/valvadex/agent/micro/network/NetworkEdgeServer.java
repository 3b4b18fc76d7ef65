package valvadex.agent.micro.network;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.io.DataInputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.TagCountPack;

/**
 * Loopback ingress for network edge packs. Each connection sends int-length frames holding one
 * pack each; every TagCountPack goes to DataPackSender.trySendNetworkEdge, which keeps only this
 * agent's own edge packs.
 */
public class NetworkEdgeServer implements Closeable {
    private static final int MAX_FRAME = 8 * 1024 * 1024;

    private final ServerSocket server;

    /**
     * Port 0 takes a free port, which getPort() then reports.
     */
    public NetworkEdgeServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "valvadex-network-edge");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread reader = new Thread(() -> read(socket), "valvadex-network-edge-conn");
                reader.setDaemon(true);
                reader.start();
            } catch (Throwable t) {
                if (!server.isClosed()) {
                    Logger.println("NETWORK_EDGE", 10, t);
                }
            }
        }
    }

    /**
     * Runs until the peer closes the connection or sends a frame that is not a pack.
     */
    private void read(Socket socket) {
        try (Socket s = socket) {
            DataInputX in = new DataInputX(new BufferedInputStream(s.getInputStream()));
            while (true) {
                AbstractPack pack = new DataInputX(in.readIntBytes(MAX_FRAME)).readPack();
                if (pack instanceof TagCountPack && !DataPackSender.trySendNetworkEdge((TagCountPack) pack)) {
                    Logger.println("NETWORK_EDGE_REFUSED", 10, "category=" + ((TagCountPack) pack).category
                            + " onode=" + pack.onode);
                }
            }
        } catch (Throwable t) {
            // end of stream or a bad frame ends this connection only
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
