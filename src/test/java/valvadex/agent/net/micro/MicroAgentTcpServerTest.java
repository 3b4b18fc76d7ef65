/*
 * Starts the MicroAgentTcpServer singleton on a port that was just free, then connects as a micro
 * agent that sends its identity as a serialized MapValue. The test checks that MicroAgentTable
 * lists the entry for oid 4711 and container c0ffee while the socket is open, and drops it after
 * the socket closes. The configured port is restored after the test.
 */
package valvadex.agent.net.micro;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import valvadex.agent.Configure;
import valvadex.agent.micro.MicroAgentTable;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;
import valvadex.util.ThreadUtil;

class MicroAgentTcpServerTest {
    private final int savedPort = Configure.getInstance().micro_agent_port;

    @AfterEach
    void restore() {
        Configure.getInstance().micro_agent_port = savedPort;
    }

    private static boolean listed() {
        return MicroAgentTable.getInstance().getList().stream()
                .anyMatch(m -> m.getInt("oid") == 4711 && "c0ffee".equals(m.getText("container_id")));
    }

    private static boolean waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        // Polls every 50 ms for up to 10 seconds, then checks once more, so a condition that
        // becomes true at the deadline still counts.
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            ThreadUtil.sleep(50);
        }
        return cond.getAsBoolean();
    }

    @Test
    void registeredAgentIsListedForItsContainerWhileConnected() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once yields a port number that was free a
        // moment ago.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        Configure.getInstance().micro_agent_port = port;
        // The port is set before this call, so the server started here can listen on the chosen
        // number.
        MicroAgentTcpServer.getInstance();

        MapValue identity = new MapValue();
        identity.put("oid", 4711);
        identity.put("oname", "micro-web");
        identity.put("container_id", "c0ffee");
        Socket[] s = new Socket[1];
        // The connect is retried until the server accepts or 10 seconds pass, because the listener
        // may still be starting; the one-element array carries the socket out of the lambda.
        assertTrue(waitFor(() -> {
            try {
                s[0] = new Socket(InetAddress.getLoopbackAddress(), port);
                return true;
            } catch (Exception e) {
                return false;
            }
        }));
        try (Socket socket = s[0]) {
            socket.getOutputStream().write(DataOutputX.toBytes(identity));
            assertTrue(waitFor(MicroAgentTcpServerTest::listed));
        }
        // The socket is closed when the try block ends, and the entry must then leave the list
        // within the wait.
        assertTrue(waitFor(() -> !listed()));
    }
}
