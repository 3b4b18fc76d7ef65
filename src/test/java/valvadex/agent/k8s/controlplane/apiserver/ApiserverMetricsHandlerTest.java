/*
 * Runs the apiserver metrics handler against canned helper responses and checks which per-minute
 * packs it sends and what rows they hold. ControlPlaneTestSupport serves the bodies by path, and
 * the handler is started with control-plane monitoring on. The packs gathered at one chosen minute
 * are then compared by name, order, start time and row content. The shared Configure fields the
 * test touches are put back after each test.
 */
package valvadex.agent.k8s.controlplane.apiserver;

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

class ApiserverMetricsHandlerTest {
    /**
     * Configure.getInstance is shared by every test in the run, so the fields this class may
     * change are copied when the instance is built and put back in restore.
     */
    private final Configure conf = Configure.getInstance();
    private final String savedUrl = conf.control_plane_helper_url;
    private final boolean savedEnabled = conf.collect_control_plane_monitoring_enabled;

    @AfterEach
    void restore() {
        conf.control_plane_helper_url = savedUrl;
        conf.collect_control_plane_monitoring_enabled = savedEnabled;
    }

    @Test
    void sendsIndexAlignedColumnsOnTheMinuteAndDropsAGroupWithANullSampleCount() throws Exception {
        // Label fields shared by every apiserver series; the empty ones (dryRun, group,
        // subresource) come out as empty fields between pipes in the expected rows below.
        String api = "\"component\":\"apiserver\",\"dryRun\":\"\",\"group\":\"\",\"resource\":\"pods\",\"scope\":\"namespace\","
                + "\"subresource\":\"\",\"version\":\"v1\",\"instance\":\"cp-1\"";
        Map<String, String> bodies = new HashMap<String, String>();
        // The GET count has no sampleCount, so none of the three apiserver duration packs goes out.
        bodies.put("/apiserver-request-duration-seconds", "{\"buckets\":[{" + api + ",\"verb\":\"LIST\",\"le\":\"0.5\",\"cumulativeCount\":3}],"
                + "\"count\":[{" + api + ",\"verb\":\"LIST\",\"sampleCount\":3},{" + api + ",\"verb\":\"GET\"}],"
                + "\"sum\":[{" + api + ",\"verb\":\"LIST\",\"sampleSum\":0.25}]}");
        // This body has buckets and count but no sum key, which is what the last assertion relies
        // on.
        bodies.put("/etcd-request-duration-seconds", "{\"buckets\":["
                + "{\"operation\":\"get\",\"type\":\"/registry/pods\",\"instance\":\"cp-1\",\"le\":\"0.1\",\"cumulativeCount\":5},"
                + "{\"operation\":\"list\",\"type\":\"/registry/nodes\",\"instance\":\"cp-2\",\"le\":\"+Inf\",\"cumulativeCount\":9}],"
                + "\"count\":[{\"operation\":\"get\",\"type\":\"/registry/pods\",\"instance\":\"cp-1\",\"sampleCount\":5},"
                + "{\"operation\":\"list\",\"type\":\"/registry/nodes\",\"instance\":\"cp-2\",\"sampleCount\":9}]}");
        // A request-total body is a bare JSON array, not an object of buckets, count and sum, and
        // each entry carries its value under counter.
        bodies.put("/apiserver-request-total", "[{" + api + ",\"verb\":\"LIST\",\"code\":\"200\",\"counter\":42},"
                + "{" + api + ",\"verb\":\"GET\",\"code\":\"404\",\"counter\":1}]");
        bodies.put("/go-threads", "[{\"instance\":\"cp-1\",\"gauge\":21},{\"instance\":\"cp-2\",\"gauge\":17}]");

        KubeTestServer server = ControlPlaneTestSupport.serve(bodies);
        // Rounds down to the current minute and adds two; for example, 150000 ms gives 150000 /
        // 60000 = 2, then (2 + 2) * 60000 = 240000.
        long minute = (System.currentTimeMillis() / 60000L + 2) * 60000L;
        Map<String, StatGeneralPack> packs;
        try {
            conf.collect_control_plane_monitoring_enabled = true;
            // The returned handler is not kept; the call is made before the wait so the handler is
            // in place for that minute.
            ApiserverMetricsHandler.getInstance();
            // The last argument names the pack expected to arrive last in the order asserted
            // below.
            packs = ControlPlaneTestSupport.packsAtMinute(minute, "kube_etcd_request_duration_seconds_sum");
        } finally {
            // The finally block closes the server even when collection throws, so its port is not
            // left open for later tests.
            server.close();
        }

        // Paths answering 404 send nothing; the etcd group is collected last, after the dropped one.
        assertEquals(Arrays.asList("kube_apiserver_request_total", "kube_go_threads", "kube_etcd_request_duration_seconds_bucket",
                "kube_etcd_request_duration_seconds_count", "kube_etcd_request_duration_seconds_sum"), Arrays.asList(packs.keySet().toArray()));
        // The pack sent at minute covers the minute before it, so its start time is one minute
        // earlier.
        assertEquals(minute - 60000L, packs.get("kube_go_threads").dataStartTime);
        // Counter values come out as doubles, so 42 becomes 42.0; the status code leads the row
        // and the instance comes just before the value.
        assertEquals(Arrays.asList("200|apiserver|||pods|namespace||LIST|v1|cp-1|42.0", "404|apiserver|||pods|namespace||GET|v1|cp-1|1.0"),
                ControlPlaneTestSupport.rows(packs.get("kube_apiserver_request_total")));
        assertEquals(Arrays.asList("cp-1|21.0", "cp-2|17.0"), ControlPlaneTestSupport.rows(packs.get("kube_go_threads")));
        // le stays text, so +Inf passes through as is, and cumulativeCount keeps its integer form
        // (5, not 5.0).
        assertEquals(Arrays.asList("get|/registry/pods|0.1|cp-1|5", "list|/registry/nodes|+Inf|cp-2|9"),
                ControlPlaneTestSupport.rows(packs.get("kube_etcd_request_duration_seconds_bucket")));
        // Unlike the bucket rows, sampleCount is written as a double here.
        assertEquals(Arrays.asList("get|/registry/pods|cp-1|5.0", "list|/registry/nodes|cp-2|9.0"),
                ControlPlaneTestSupport.rows(packs.get("kube_etcd_request_duration_seconds_count")));
        // A response without a sum list still sends that pack, with empty columns.
        assertEquals(0, ControlPlaneTestSupport.rows(packs.get("kube_etcd_request_duration_seconds_sum")).size());
    }
}
