/*
 * Runs the etcd metrics handler against canned helper responses and checks the packs it sends at
 * one chosen minute. The helper serves three of the four paths, and the unanswered one is left out
 * of the result. The rest checks column names, row values, an empty array and the pack start time.
 * The touched Configure fields are restored after each test.
 */
package valvadex.agent.k8s.controlplane.etcd;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import valvadex.agent.Configure;
import valvadex.agent.k8s.controlplane.ControlPlaneTestSupport;
import valvadex.kube.KubeTestServer;
import valvadex.lang.pack.StatGeneralPack;

class EtcdMetricsHandlerTest {
    /**
     * The fields this class may change are saved when the instance is built and restored in
     * restore, because the Configure instance is shared across tests.
     */
    private final Configure conf = Configure.getInstance();
    private final String savedUrl = conf.control_plane_helper_url;
    private final boolean savedEnabled = conf.collect_etcd_monitoring_enabled;

    @AfterEach
    void restore() {
        conf.control_plane_helper_url = savedUrl;
        conf.collect_etcd_monitoring_enabled = savedEnabled;
    }

    @Test
    void sendsEachAnsweredMetricOnTheMinuteWithIndexAlignedColumns() throws Exception {
        Map<String, String> bodies = new HashMap<String, String>();
        // has-leader is missing (404), so only that metric is skipped.
        bodies.put("/etcd-server-leader-changes-seen-total", "[{\"instance\":\"etcd-a\",\"counter\":2},{\"instance\":\"etcd-b\",\"counter\":0}]");
        bodies.put("/etcd-server-proposals-committed-total", "[]");
        // This total is answered with a gauge field, and its value is still read as the row value
        // 48211.0.
        bodies.put("/etcd-server-proposals-applied-total", "[{\"instance\":\"etcd-a\",\"gauge\":48211}]");

        KubeTestServer server = ControlPlaneTestSupport.serve(bodies);
        // The current minute plus three; for example, 150000 ms gives (2 + 3) * 60000 = 300000.
        long minute = (System.currentTimeMillis() / 60000L + 3) * 60000L;
        Map<String, StatGeneralPack> packs;
        try {
            conf.collect_etcd_monitoring_enabled = true;
            EtcdMetricsHandler.getInstance();
            packs = ControlPlaneTestSupport.packsAtMinute(minute, "kube_etcd_server_proposals_applied_total");
        } finally {
            server.close();
        }

        assertEquals(Arrays.asList("kube_etcd_server_leader_changes_seen_total", "kube_etcd_server_proposals_committed_total",
                "kube_etcd_server_proposals_applied_total"), Arrays.asList(packs.keySet().toArray()));
        StatGeneralPack changes = packs.get("kube_etcd_server_leader_changes_seen_total");
        // The value column is named after the JSON field it came from (counter) and follows the
        // label column instance.
        assertEquals(Arrays.asList("instance", "counter"), Arrays.asList(changes.columns.keySet().toArray()));
        assertEquals(Arrays.asList("etcd-a|2.0", "etcd-b|0.0"), ControlPlaneTestSupport.rows(changes));
        // An empty array still sends a pack, with empty columns.
        assertEquals(0, ControlPlaneTestSupport.rows(packs.get("kube_etcd_server_proposals_committed_total")).size());
        assertEquals(Arrays.asList("etcd-a|48211.0"), ControlPlaneTestSupport.rows(packs.get("kube_etcd_server_proposals_applied_total")));
        // As with the apiserver packs, the start time is one minute before the send minute.
        assertEquals(minute - 60000L, changes.dataStartTime);
    }
}
