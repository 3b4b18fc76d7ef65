/*
 * Runs one daemon thread that, once micro_agent_port is above 0, accepts loopback connections and
 * starts a reader thread for each one. Each reader puts every MapValue it receives into
 * MicroAgentTable. When the stream ends or fails, it removes the identities that connection added.
 */
package valvadex.agent.net.micro;

import java.io.BufferedInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.micro.MicroAgentTable;
import valvadex.io.DataInputX;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import valvadex.util.ThreadUtil;

/**
 * Listens on 127.0.0.1:micro_agent_port while it is above 0. Each connected micro agent sends its
 * identity as MapValues; the latest one stays in MicroAgentTable until the connection ends.
 */
public class MicroAgentTcpServer extends Thread {
    private static MicroAgentTcpServer instance;

    /**
     * Synchronized so that the first call creates and starts the only thread, and later calls
     * return it.
     */
    public synchronized static MicroAgentTcpServer getInstance() {
        if (instance == null) {
            instance = new MicroAgentTcpServer();
            instance.setName("valvadex-micro-agent");
            instance.setDaemon(true);
            instance.start();
        }
        return instance;
    }

    private MicroAgentTcpServer() {
    }

    @Override
    public void run() {
        Configure conf = Configure.getInstance();
        while (true) {
            // The port is read again only before a bind. A port set above 0 later starts listening
            // within 5 s. A change made while listening applies only after the server socket
            // fails.
            int port = conf.micro_agent_port;
            if (port <= 0) {
                ThreadUtil.sleep(5000);
                continue;
            }
            // The backlog is 50 and the bind is to loopback only. When accept throws,
            // try-with-resources closes the socket, so the port is free before the retry 5 s
            // later.
            try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
                Logger.info("MICRO_AGENT_LISTEN", "127.0.0.1:" + port);
                while (true) {
                    Socket socket = server.accept();
                    // Each connection gets its own daemon thread, so a readValue blocked on one
                    // socket never holds up accept.
                    Thread reader = new Thread(() -> read(socket), "valvadex-micro-agent-conn");
                    reader.setDaemon(true);
                    reader.start();
                }
            } catch (Throwable t) {
                Logger.println("MICRO_AGENT", 60, t);
                ThreadUtil.sleep(5000);
            }
        }
    }

    private void read(Socket socket) {
        // this connection's latest identity per oid, removed from the table when it ends
        Map<Integer, MapValue> mine = new HashMap<Integer, MapValue>();
        try (Socket s = socket) {
            DataInputX in = new DataInputX(new BufferedInputStream(s.getInputStream()));
            while (true) {
                Value v = in.readValue();
                if (v instanceof MapValue) {
                    MapValue identity = (MapValue) v;
                    // Keyed by the identity's "oid", so a newer identity with the same oid
                    // replaces the older one in this map. Only the latest one is removed at the
                    // end.
                    mine.put(identity.getInt("oid"), identity);
                    MicroAgentTable.getInstance().put(identity);
                }
            }
        } catch (Throwable t) {
            // the connection ended
        } finally {
            for (MapValue identity : mine.values()) {
                MicroAgentTable.getInstance().remove(identity);
            }
        }
    }
}
