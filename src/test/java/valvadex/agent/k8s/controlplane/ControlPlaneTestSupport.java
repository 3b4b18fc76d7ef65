package valvadex.agent.k8s.controlplane;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import valvadex.agent.Configure;
import valvadex.agent.net.QueuedPacks;
import valvadex.kube.KubeTestServer;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.StatGeneralPack;
import valvadex.util.DateUtil;
import valvadex.util.DoubleList;
import valvadex.util.LongList;
import valvadex.util.StringList;

/**
 * Test helper: a loopback control-plane helper answering fixed JSON bodies (404 for other paths),
 * and a run of a handler's one-second loop across a minute boundary of a shifted agent clock.
 */
public class ControlPlaneTestSupport {
    public static KubeTestServer serve(Map<String, String> bodies) throws Exception {
        KubeTestServer server = new KubeTestServer((ex, request) -> {
            String body = bodies.get(ex.getRequestURI().getPath());
            KubeTestServer.reply(ex, body == null ? 404 : 200, body == null ? "" : body);
        });
        Configure.getInstance().control_plane_helper_url = server.client().getBasePath();
        return server;
    }

    /**
     * Moves the agent clock to just before a minute boundary, then collects the packs queued until
     * one with lastId arrives (bounded). Returns them by id; the clock is put back.
     */
    public static Map<String, StatGeneralPack> packsAtMinute(long minute, String lastId) {
        Map<String, StatGeneralPack> byId = new LinkedHashMap<String, StatGeneralPack>();
        DateUtil.setServerTime(minute - 300, 1);
        try {
            long deadline = System.currentTimeMillis() + 5000;
            while (!byId.containsKey(lastId) && System.currentTimeMillis() < deadline) {
                for (AbstractPack p : QueuedPacks.drain(200)) {
                    if (p instanceof StatGeneralPack && p.time == minute) {
                        byId.put(((StatGeneralPack) p).id, (StatGeneralPack) p);
                    }
                }
            }
        } finally {
            DateUtil.setServerTime(System.currentTimeMillis(), 1);
        }
        return byId;
    }

    /** Row i joins cell i of every column, in column order; all columns must be equally long. */
    public static List<String> rows(StatGeneralPack pack) {
        List<String> rows = new ArrayList<String>();
        int n = size(pack.columns.values().iterator().next());
        for (int i = 0; i < n; i++) {
            StringBuilder row = new StringBuilder();
            for (Map.Entry<String, Object> c : pack.columns.entrySet()) {
                assertEquals(n, size(c.getValue()), c.getKey());
                row.append(row.length() == 0 ? "" : "|").append(cell(c.getValue(), i));
            }
            rows.add(row.toString());
        }
        return rows;
    }

    private static int size(Object column) {
        return column instanceof StringList ? ((StringList) column).size()
                : column instanceof DoubleList ? ((DoubleList) column).size() : ((LongList) column).size();
    }

    private static Object cell(Object column, int i) {
        return column instanceof StringList ? ((StringList) column).get(i)
                : column instanceof DoubleList ? (Object) ((DoubleList) column).get(i) : (Object) ((LongList) column).get(i);
    }
}
