/*
 * Polls a helper HTTP service once a minute for four etcd server metrics and forwards each as a
 * general stat pack to the data sender. A lazily created singleton loop ticks every 1000 ms, and
 * each tick checks a configuration flag and the clock. Only a tick within a minute's first second
 * runs the four collectors in sequence, each guarded so that one failure does not block the rest.
 * Each collector fetches an array of per-instance values, copies them into parallel lists, and
 * sends one pack. The pack is stamped with the minute boundary and covers the preceding 60
 * seconds.
 */
package valvadex.agent.k8s.controlplane.etcd;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.k8s.controlplane.ControlPlaneHelperHttpClient;
import valvadex.exec.SingletonLoop;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.StatGeneralPack;
import valvadex.util.DateUtil;
import valvadex.util.DoubleList;
import valvadex.util.StringList;

/**
 * Singleton daemon loop; creating the instance also starts its thread.
 */
public class EtcdMetricsHandler extends SingletonLoop {
    private final Configure conf = Configure.getInstance();
    private final ControlPlaneHelperHttpClient client = ControlPlaneHelperHttpClient.getInstance();
    /**
     * Private so that the holder below is the only creator, which means only one loop thread is
     * ever started.
     */
    private EtcdMetricsHandler(){
        setInterval(1000);
        setDaemon(true);
        start();
    }
    /**
     * The first call loads the holder class, which builds the instance and starts the loop; later
     * calls return the same object.
     */
    public static EtcdMetricsHandler getInstance(){
        return EtcdMetricsHandlerHolder.INSTANCE;
    }

    private static class EtcdMetricsHandlerHolder {
        private static final EtcdMetricsHandler INSTANCE = new EtcdMetricsHandler();
    }

    @Override
    protected void process() throws Exception {
        // When disabled, every tick returns at once, but the loop keeps running, so turning the
        // flag back on takes effect without a restart.
        if(!conf.collect_etcd_monitoring_enabled){
            return;
        }
        long currentTime = DateUtil.currentTime();
        // Cutting the time down to the second and to the minute makes the two equal only during a
        // minute's first second. For example, 180_700 gives 180_000 for both and collects, while
        // 125_400 gives 125_000 against 120_000 and skips.
        long nowSecTrim = (currentTime / 1000) * 1000;
        long nowMinTrim = (currentTime / 60_000) * 60_000;

        if (nowSecTrim == nowMinTrim) {
            if (conf.debug || conf.control_plane_debug) {
                Logger.println("[etcd-process-start]", "http call to valvadex-control-plane-helper, time=" + currentTime + ", trim time=" + nowMinTrim);
            }

            // All four metrics use the same nowMinTrim, so their packs share one time window.
            collectMetric("etcdServerHasLeader", () -> etcdServerHasLeader(nowMinTrim));
            collectMetric("etcdServerLeaderChangesSeenTotal", () -> etcdServerLeaderChangesSeenTotal(nowMinTrim));
            collectMetric("etcdServerProposalsCommittedTotal", () -> etcdServerProposalsCommittedTotal(nowMinTrim));
            collectMetric("etcdServerProposalsAppliedTotal", () -> etcdServerProposalsAppliedTotal(nowMinTrim));
        }
    }

    /**
     * Lets collectMetric take lambdas that throw checked exceptions, which Runnable does not
     * allow.
     */
    @FunctionalInterface
    private interface MetricCollector {
        void collect() throws Exception;
    }

    /**
     * Catches Throwable rather than Exception, so even an Error from one collector is only logged
     * and the next metric still runs.
     */
    private void collectMetric(String name, MetricCollector collector) {
        try {
            collector.collect();
        } catch (Throwable t) {
            Logger.println("[etcd-metric-error]", "metric=" + name + " 수집 실패, 다음 메트릭 계속 진행", t);
        }
    }

    /**
     * Sends nothing when the call returns null, but an empty array still sends a pack with empty
     * lists. Index i of "instance" and index i of "gauge" describe the same etcd member.
     */
    private void etcdServerProposalsCommittedTotal(long nowMinTrim) {
        EtcdServerProposalsCommittedTotal[] responseData = client.execute("/etcd-server-proposals-committed-total", EtcdServerProposalsCommittedTotal[].class);
        if (responseData == null) {
            return;
        }
        SecurityMaster secu = SecurityMaster.getInstance();
        StatGeneralPack pack = new StatGeneralPack((short) 2321);
        pack.id = "kube_etcd_server_proposals_committed_total";
        pack.time = nowMinTrim;
        // The window runs from one minute before the trimmed time up to it, for example from
        // 120_000 to 180_000.
        pack.dataStartTime = nowMinTrim - 60_000L;
        pack.pcode = secu.PCODE;

        StringList instance = new StringList();
        DoubleList gauge = new DoubleList();
        
        for (EtcdServerProposalsCommittedTotal resData : responseData) {
            instance.add(resData.getInstance());
            gauge.add(resData.getGauge());
        }
        pack.put("instance", instance);
        pack.put("gauge", gauge);
        DataPackSender.send(secu.OID, pack.getPackType(), DataOutputX.toBytes(pack));
        if (conf.debug || conf.control_plane_debug) {
            Logger.println("[EtcdServerProposalsCommittedTotal[]]send", "send to master success, oid=" + secu.OID);
        }
    }

    /**
     * Same fetch-and-send steps as the committed-proposals collector, for the applied-proposals
     * endpoint and metric id.
     */
    private void etcdServerProposalsAppliedTotal(long nowMinTrim) {
        EtcdServerProposalsAppliedTotal[] responseData = client.execute("/etcd-server-proposals-applied-total", EtcdServerProposalsAppliedTotal[].class);
        if (responseData == null) {
            return;
        }
        SecurityMaster secu = SecurityMaster.getInstance();
        StatGeneralPack pack = new StatGeneralPack((short) 2321);
        pack.id = "kube_etcd_server_proposals_applied_total";
        pack.time = nowMinTrim;
        pack.dataStartTime = nowMinTrim - 60_000L;
        pack.pcode = secu.PCODE;

        StringList instance = new StringList();
        DoubleList gauge = new DoubleList();

        for (EtcdServerProposalsAppliedTotal resData : responseData) {
            instance.add(resData.getInstance());
            gauge.add(resData.getGauge());
        }
        pack.put("instance", instance);
        pack.put("gauge", gauge);
        DataPackSender.send(secu.OID, pack.getPackType(), DataOutputX.toBytes(pack));
        if (conf.debug || conf.control_plane_debug) {
            Logger.println("[EtcdServerProposalsAppliedTotal[]]send", "send to master success, oid=" + secu.OID);
        }
    }

    /**
     * Same fetch-and-send steps as the other gauge collectors, for the has-leader endpoint and
     * metric id.
     */
    private void etcdServerHasLeader(long nowMinTrim) {
        EtcdServerHasLeader[] responseData = client.execute("/etcd-server-has-leader", EtcdServerHasLeader[].class);
        if (responseData == null) {
            return;
        }
        SecurityMaster secu = SecurityMaster.getInstance();
        StatGeneralPack pack =  new StatGeneralPack((short) 2321);
        pack.id = "kube_etcd_server_has_leader";
        pack.time = nowMinTrim;
        pack.dataStartTime = nowMinTrim - 60_000L;
        pack.pcode = secu.PCODE;

        StringList instance = new StringList();
        DoubleList gauge = new DoubleList();

        for (EtcdServerHasLeader resData : responseData) {
           instance.add(resData.getInstance());
           gauge.add(resData.getGauge());
        }
        pack.put("instance", instance);
        pack.put("gauge", gauge);
        DataPackSender.send(secu.OID, pack.getPackType(), DataOutputX.toBytes(pack));
        if (conf.debug || conf.control_plane_debug) {
            Logger.println("[EtcdServerHasLeader[]]send", "send to master success, oid=" + secu.OID);
        }
    }

    /**
     * Unlike the other three collectors, it stores its values under the key "counter" instead of
     * "gauge".
     */
    private void etcdServerLeaderChangesSeenTotal(long nowMinTrim) {
        EtcdServerLeaderChangesSeenTotal[] responseData = client.execute("/etcd-server-leader-changes-seen-total", EtcdServerLeaderChangesSeenTotal[].class);
        if (responseData == null) {
            return;
        }
        SecurityMaster secu = SecurityMaster.getInstance();
        StatGeneralPack pack =  new StatGeneralPack((short) 2321);
        pack.id = "kube_etcd_server_leader_changes_seen_total";
        pack.time = nowMinTrim;
        pack.dataStartTime = nowMinTrim - 60_000L;
        pack.pcode = secu.PCODE;

        StringList instance = new StringList();
        DoubleList counter = new DoubleList();

        for (EtcdServerLeaderChangesSeenTotal resData : responseData) {
            instance.add(resData.getInstance());
            counter.add(resData.getCounter());
        }
        pack.put("instance", instance);
        pack.put("counter", counter);
        DataPackSender.send(secu.OID, pack.getPackType(), DataOutputX.toBytes(pack));
        if (conf.debug || conf.control_plane_debug) {
            Logger.println("[EtcdServerLeaderChangesSeenTotal[]]send", "send to master success, oid=" + secu.OID);
        }
    }
}
