/*
 * Polls a control-plane helper over HTTP once a minute for Kubernetes API server, etcd and Go
 * runtime metrics, and forwards each result as a StatGeneralPack to DataPackSender. A single loop
 * instance is created and started the first time getInstance is called, and process runs on a 1000
 * ms interval. process does nothing unless control-plane collection is enabled and the tick falls
 * in the first second of a minute; it then runs seven collectors in a fixed order through
 * collectMetric, so a failure in one is logged and the others still run. Each collector fetches
 * one endpoint, spreads the rows into parallel label and value lists keyed by column name, and
 * stamps the pack with the minute-trimmed time and the SecurityMaster project code. It then sends
 * the pack under the SecurityMaster object id, and the two histogram endpoints each produce
 * separate bucket, count and sum packs.
 */
package valvadex.agent.k8s.controlplane.apiserver;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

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
import valvadex.util.LongList;
import valvadex.util.StringList;

public class ApiserverMetricsHandler extends SingletonLoop {
    /**
     * Both singletons are fetched once, at construction. conf is read again on every tick, so the
     * enable and debug flags are checked each time process runs.
     */
    private final Configure conf = Configure.getInstance();
    private final ControlPlaneHelperHttpClient client = ControlPlaneHelperHttpClient.getInstance();

    /**
     * Private so that instances come only from the holder. The interval and daemon flag are set
     * before start so they are already in effect when the loop begins.
     */
    private ApiserverMetricsHandler() {
        setInterval(1000L);
        setDaemon(true);
        start();
    }

    public static ApiserverMetricsHandler getInstance() {
        return ApiserverMetricsHandlerHolder.INSTANCE;
    }

    /**
     * Holder-class idiom: the JVM initializes this class on the first getInstance call, so the
     * constructor, and with it start(), runs lazily and exactly once, even if several threads call
     * getInstance at the same moment.
     */
    private static class ApiserverMetricsHandlerHolder {
        private static final ApiserverMetricsHandler INSTANCE = new ApiserverMetricsHandler();
    }

    /**
     * Builds the histogram count pack. Row i of every list below describes one series, so each
     * list must receive exactly one entry per input row or the columns fall out of step.
     */
    private StatGeneralPack apiserverRequestDurationSecondsCountPack(long now, SecurityMaster secu, List<ApiserverRequestDurationSecondsCount> count) {
        final StatGeneralPack pack = new StatGeneralPack((short) 2321);

        pack.id = "kube_apiserver_request_duration_seconds_count";
        pack.time = now;
        // The pack covers the minute that ends at now. For example, now = 120,000 gives a start of
        // 60,000.
        pack.dataStartTime = now - 60000L;
        pack.pcode = secu.PCODE;

        final StringList component = new StringList();
        final StringList dryRun = new StringList();
        final StringList group = new StringList();
        final StringList resource = new StringList();
        final StringList scope = new StringList();
        final StringList subresource = new StringList();
        final StringList verb = new StringList();
        final StringList version = new StringList();
        final StringList instance = new StringList();
        final DoubleList sampleCount = new DoubleList();

        // A null list is treated as empty, so the pack is still built with empty columns rather
        // than throwing.
        if (count == null) {
            count = Collections.emptyList();
        }

        for (ApiserverRequestDurationSecondsCount data : count) {
            component.add(data.getComponent());
            dryRun.add(data.getDryRun());
            group.add(data.getGroup());
            resource.add(data.getResource());
            scope.add(data.getScope());
            subresource.add(data.getSubresource());
            verb.add(data.getVerb());
            version.add(data.getVersion());
            instance.add(data.getInstance());
            // The count passes through longValue, so any fractional part is dropped before it is
            // stored in the DoubleList. A null count throws NullPointerException; collectMetric
            // catches it, and none of this metric's three packs are sent that minute.
            sampleCount.add(data.getSampleCount().longValue());
        }

        pack.put("component", component);
        pack.put("dryRun", dryRun);
        pack.put("group", group);
        pack.put("resource", resource);
        pack.put("scope", scope);
        pack.put("subresource", subresource);
        pack.put("verb", verb);
        pack.put("version", version);
        pack.put("instance", instance);
        pack.put("sampleCount", sampleCount);

        return pack;
    }

    /**
     * Same layout and null handling as the count pack, but the value column is sampleSum, copied
     * without conversion.
     */
    private StatGeneralPack apiserverRequestDurationSecondsSumPack(long now, SecurityMaster secu, List<ApiserverRequestDurationSecondsSum> sum) {
        final StatGeneralPack pack = new StatGeneralPack((short) 2321);

        pack.id = "kube_apiserver_request_duration_seconds_sum";
        pack.time = now;
        pack.dataStartTime = now - 60000L;
        pack.pcode = secu.PCODE;

        final StringList component = new StringList();
        final StringList dryRun = new StringList();
        final StringList group = new StringList();
        final StringList resource = new StringList();
        final StringList scope = new StringList();
        final StringList subresource = new StringList();
        final StringList verb = new StringList();
        final StringList version = new StringList();
        final StringList instance = new StringList();
        final DoubleList sampleSum = new DoubleList();

        if (sum == null) {
            sum = Collections.emptyList();
        }

        for (ApiserverRequestDurationSecondsSum data : sum) {
            component.add(data.getComponent());
            dryRun.add(data.getDryRun());
            group.add(data.getGroup());
            resource.add(data.getResource());
            scope.add(data.getScope());
            subresource.add(data.getSubresource());
            verb.add(data.getVerb());
            version.add(data.getVersion());
            instance.add(data.getInstance());
            sampleSum.add(data.getSampleSum());
        }

        pack.put("component", component);
        pack.put("dryRun", dryRun);
        pack.put("group", group);
        pack.put("resource", resource);
        pack.put("scope", scope);
        pack.put("subresource", subresource);
        pack.put("verb", verb);
        pack.put("version", version);
        pack.put("instance", instance);
        pack.put("sampleSum", sampleSum);

        return pack;
    }

    /**
     * Builds the bucket pack. There is one row per label set and upper bound, with le kept as a
     * string and the cumulative count stored as a long.
     */
    private StatGeneralPack apiserverRequestDurationSecondsBucketPack(long now, SecurityMaster secu,
            List<ApiserverRequestDurationSecondsBucket> responseData) {
        final StatGeneralPack pack = new StatGeneralPack((short) 2321);

        pack.id = "kube_apiserver_request_duration_seconds_bucket";
        pack.time = now;
        pack.dataStartTime = now - 60000L;
        pack.pcode = secu.PCODE;

        final StringList component = new StringList();
        final StringList dryRun = new StringList();
        final StringList group = new StringList();
        final StringList resource = new StringList();
        final StringList scope = new StringList();
        final StringList subresource = new StringList();
        final StringList verb = new StringList();
        final StringList version = new StringList();
        final StringList instance = new StringList();
        final StringList le = new StringList();
        final LongList cumulativeCount = new LongList();

        if (responseData == null) {
            responseData = Collections.emptyList();
        }

        for (ApiserverRequestDurationSecondsBucket data : responseData) {
            component.add(data.getComponent());
            dryRun.add(data.getDryRun());
            group.add(data.getGroup());
            resource.add(data.getResource());
            scope.add(data.getScope());
            subresource.add(data.getSubresource());
            verb.add(data.getVerb());
            version.add(data.getVersion());
            instance.add(data.getInstance());
            le.add(data.getLe());
            cumulativeCount.addLong(data.getCumulativeCount());
        }

        pack.put("component", component);
        pack.put("dryRun", dryRun);
        pack.put("group", group);
        pack.put("resource", resource);
        pack.put("scope", scope);
        pack.put("subresource", subresource);
        pack.put("verb", verb);
        pack.put("version", version);
        pack.put("instance", instance);
        pack.put("le", le);
        pack.put("cumulativeCount", cumulativeCount);

        return pack;
    }

    /**
     * Sum pack for the etcd histogram. It has a shorter label set (operation, type, instance) but
     * follows the same parallel-list and empty-on-null rules as the API server packs.
     */
    private StatGeneralPack etcdRequestDurationSecondsSumPack(long now, SecurityMaster secu, List<EtcdRequestDurationSecondsSum> sum) {
        final StatGeneralPack pack = new StatGeneralPack((short) 2321);

        pack.id = "kube_etcd_request_duration_seconds_sum";
        pack.time = now;
        pack.dataStartTime = now - 60000L;
        pack.pcode = secu.PCODE;

        final StringList operation = new StringList();
        final StringList type = new StringList();
        final StringList instance = new StringList();
        final DoubleList sampleSum = new DoubleList();

        if (sum == null) {
            sum = Collections.emptyList();
        }

        for (EtcdRequestDurationSecondsSum data : sum) {
            operation.add(data.getOperation());
            type.add(data.getType());
            instance.add(data.getInstance());
            sampleSum.add(data.getSampleSum());
        }

        pack.put("operation", operation);
        pack.put("type", type);
        pack.put("instance", instance);
        pack.put("sampleSum", sampleSum);

        return pack;
    }

    /**
     * etcd count pack. As in the API server count pack, the count is truncated through longValue
     * before it goes into a DoubleList.
     */
    private StatGeneralPack etcdRequestDurationSecondsCountPack(long now, SecurityMaster secu, List<EtcdRequestDurationSecondsCount> count) {
        final StatGeneralPack pack = new StatGeneralPack((short) 2321);

        pack.id = "kube_etcd_request_duration_seconds_count";
        pack.time = now;
        pack.dataStartTime = now - 60000L;
        pack.pcode = secu.PCODE;

        final StringList operation = new StringList();
        final StringList type = new StringList();
        final StringList instance = new StringList();
        final DoubleList sampleCount = new DoubleList();

        if (count == null) {
            count = Collections.emptyList();
        }

        for (EtcdRequestDurationSecondsCount data : count) {
            operation.add(data.getOperation());
            type.add(data.getType());
            instance.add(data.getInstance());
            sampleCount.add(data.getSampleCount().longValue());
        }

        pack.put("operation", operation);
        pack.put("type", type);
        pack.put("instance", instance);
        pack.put("sampleCount", sampleCount);

        return pack;
    }

    /**
     * etcd bucket pack. It has one row per operation, type, instance and le, holding the
     * cumulative count for that bound.
     */
    private StatGeneralPack etcdRequestDurationSecondsBucketPack(long now, SecurityMaster secu,
            List<EtcdRequestDurationSecondsBucket> responseData) {
        final StatGeneralPack pack = new StatGeneralPack((short) 2321);

        pack.id = "kube_etcd_request_duration_seconds_bucket";
        pack.time = now;
        pack.dataStartTime = now - 60000L;
        pack.pcode = secu.PCODE;

        final StringList operation = new StringList();
        final StringList type = new StringList();
        final StringList instance = new StringList();
        final StringList le = new StringList();
        final LongList cumulativeCount = new LongList();

        if (responseData == null) {
            responseData = Collections.emptyList();
        }

        for (EtcdRequestDurationSecondsBucket data : responseData) {
            operation.add(data.getOperation());
            type.add(data.getType());
            instance.add(data.getInstance());
            le.add(data.getLe());
            cumulativeCount.add(data.getCumulativeCount());
        }

        pack.put("operation", operation);
        pack.put("type", type);
        pack.put("le", le);
        pack.put("instance", instance);
        pack.put("cumulativeCount", cumulativeCount);

        return pack;
    }

    @Override
    protected void process() throws Exception {
        // When collection is disabled, the tick returns before reading the clock, so nothing is
        // fetched or sent.
        if (!conf.collect_control_plane_monitoring_enabled) {
            return;
        }

        long currentTime = DateUtil.currentTime();
        long nowSecTrim = (currentTime / 1000) * 1000;
        // Both values floor the clock. For 125,430 ms, nowSecTrim is 125,000 and nowMinTrim is
        // 120,000, so they differ and the tick is skipped. For 120,700 ms, both are 120,000 and
        // the tick collects. Whether a minute is collected therefore depends on a tick landing
        // inside that 1000 ms window.
        long nowMinTrim = (currentTime / 60000L) * 60000L;

        // collect only on the first second of each minute
        if (nowSecTrim == nowMinTrim) {
            if (conf.debug || conf.control_plane_debug) {
                Logger.println("[apiserver-process-start]", "http call to valvadex-control-plane-helper, time=" + currentTime + ", trim time=" + nowMinTrim);
            }

            // Each lambda captures nowMinTrim, so every metric from this run reports the same
            // minute even if earlier calls are slow. The order here only sets the order of HTTP
            // calls and sends.
            collectMetric("apiserverRequestDurationSeconds", () -> apiserverRequestDurationSeconds(nowMinTrim));
            collectMetric("apiserverRequestTotal", () -> apiserverRequestTotal(nowMinTrim));
            collectMetric("apiserverCurrentInflightRequests", () -> apiserverCurrentInflightRequests(nowMinTrim));
            collectMetric("apiserverAuditLevelTotal", () -> apiserverAuditLevelTotal(nowMinTrim));

            collectMetric("goGoroutines", () -> goGoroutines(nowMinTrim));
            collectMetric("goThreads", () -> goThreads(nowMinTrim));
            collectMetric("etcdRequestDurationSeconds", () -> etcdRequestDurationSeconds(nowMinTrim));

            if (conf.debug || conf.control_plane_debug) {
                Logger.println("[apiserver-process-end]", "http call to valvadex-control-plane-helper, process end time="
                        + DateUtil.now());
            }
        }
    }

    /**
     * Used instead of Runnable so that collectors can throw checked exceptions such as
     * IOException.
     */
    @FunctionalInterface
    private interface MetricCollector {
        void collect() throws Exception;
    }

    /**
     * Catches Throwable, so Errors as well as exceptions from one collector are logged with the
     * metric name, and the remaining collectors in process still run.
     */
    private void collectMetric(String name, MetricCollector collector) {
        try {
            collector.collect();
        } catch (Throwable t) {
            Logger.println("[apiserver-metric-error]",
                    "metric=" + name + " 수집 실패, 다음 메트릭 계속 진행", t);
        }
    }

    private void apiserverRequestDurationSeconds(long now) {
        // A null response means nothing is sent for this histogram this minute. A non-null
        // response whose lists are null still sends three packs with empty columns.
        ApiserverRequestDurationSeconds responseData = client.execute("/apiserver-request-duration-seconds", ApiserverRequestDurationSeconds.class);
        if (responseData != null) {
            SecurityMaster secu = SecurityMaster.getInstance();
            // All three packs are built before any is sent, so an exception while building stops
            // the whole set instead of sending only part of it.
            StatGeneralPack bucketsPack = apiserverRequestDurationSecondsBucketPack(now, secu, responseData.getBuckets());
            StatGeneralPack countPack = apiserverRequestDurationSecondsCountPack(now, secu, responseData.getCount());
            StatGeneralPack sumPack = apiserverRequestDurationSecondsSumPack(now, secu, responseData.getSum());

            // Each pack is serialized with DataOutputX and sent under the agent object id, using
            // the pack's own type for routing. The order is buckets, then count, then sum.
            DataPackSender.send(secu.OID, bucketsPack.getPackType(), DataOutputX.toBytes(bucketsPack));
            DataPackSender.send(secu.OID, countPack.getPackType(), DataOutputX.toBytes(countPack));
            DataPackSender.send(secu.OID, sumPack.getPackType(), DataOutputX.toBytes(sumPack));

            if (conf.debug || conf.control_plane_debug) {
                Logger.println("[ApiserverRequestDurationSeconds]send", "send to master success, oid=" + secu.OID);
            }
        }
    }

    private void etcdRequestDurationSeconds(long now) {
        // Same flow as the API server histogram: fetch, build bucket, count and sum packs, then
        // send them in that order.
        EtcdRequestDurationSeconds responseData = client.execute("/etcd-request-duration-seconds", EtcdRequestDurationSeconds.class);
        if (responseData != null) {
            SecurityMaster secu = SecurityMaster.getInstance();
            StatGeneralPack bucketsPack = etcdRequestDurationSecondsBucketPack(now, secu, responseData.getBuckets());
            StatGeneralPack countPack = etcdRequestDurationSecondsCountPack(now, secu, responseData.getCount());
            StatGeneralPack sumPack = etcdRequestDurationSecondsSumPack(now, secu, responseData.getSum());

            DataPackSender.send(secu.OID, bucketsPack.getPackType(), DataOutputX.toBytes(bucketsPack));
            DataPackSender.send(secu.OID, countPack.getPackType(), DataOutputX.toBytes(countPack));
            DataPackSender.send(secu.OID, sumPack.getPackType(), DataOutputX.toBytes(sumPack));

            if (conf.debug || conf.control_plane_debug) {
                Logger.println("[EtcdRequestDurationSeconds]send", "send to master success, oid=" + secu.OID);
            }
        }
    }

    private void goThreads(long now) {
        // A null array returns before anything is built. An empty array still sends a pack whose
        // columns are empty.
        GoThreads[] responseData = client.execute("/go-threads", GoThreads[].class);
        if (responseData == null) { return;}

        SecurityMaster secu = SecurityMaster.getInstance();
        final StatGeneralPack pack = new StatGeneralPack((short) 2321);

        // The pack is stamped the same way as the histogram packs: minute-trimmed time, a
        // one-minute window and the project code.
        pack.id = "kube_go_threads";
        pack.time = now;
        pack.dataStartTime = now - 60000L;
        pack.pcode = secu.PCODE;

        final StringList instance = new StringList();
        final DoubleList gauge = new DoubleList();

        // One row per instance, each pairing the instance name with its gauge value.
        for (GoThreads resData : responseData) {
            instance.add(resData.getInstance());
            gauge.add(resData.getGauge());
        }

        pack.put("instance", instance);
        pack.put("gauge", gauge);

        DataPackSender.send(secu.OID, pack.getPackType(), DataOutputX.toBytes(pack));

        if (conf.debug || conf.control_plane_debug) {
            Logger.println("[GoThreads[]]send", "send to master success, oid=" + secu.OID);
        }
    }

    private void goGoroutines(long now) {
        // Same shape as goThreads: one instance and gauge row per element of the response, and a
        // null response sends nothing.
        GoGoroutines[] responseData = client.execute("/go-goroutines", GoGoroutines[].class);
        if (responseData == null) {
            return;
        }

        SecurityMaster secu = SecurityMaster.getInstance();
        final StatGeneralPack pack = new StatGeneralPack((short) 2321);

        pack.id = "kube_go_goroutines";
        pack.time = now;
        pack.dataStartTime = now - 60000L;
        pack.pcode = secu.PCODE;

        final StringList instance = new StringList();
        final DoubleList gauge = new DoubleList();

        for (GoGoroutines resData : responseData) {
            instance.add(resData.getInstance());
            gauge.add(resData.getGauge());
        }

        pack.put("instance", instance);
        pack.put("gauge", gauge);

        DataPackSender.send(secu.OID, pack.getPackType(), DataOutputX.toBytes(pack));

        if (conf.debug || conf.control_plane_debug) {
            Logger.println("[GoGoroutines[]]send", "send to master success, oid=" + secu.OID);
        }
    }

    private void apiserverAuditLevelTotal(long now) throws IOException {
        // Fetches per-level counters. A null array skips the send, and an empty array sends empty
        // columns.
        ApiserverAuditLevelTotal[] responseData = client.execute("/apiserver-audit-level-total", ApiserverAuditLevelTotal[].class);
        if (responseData == null) {
            return;
        }

        SecurityMaster secu = SecurityMaster.getInstance();
        final StatGeneralPack pack = new StatGeneralPack((short) 2321);

        pack.id = "kube_apiserver_audit_level_total";
        pack.time = now;
        pack.dataStartTime = now - 60000L;
        pack.pcode = secu.PCODE;

        final StringList level = new StringList();
        final StringList instance = new StringList();
        final DoubleList counter = new DoubleList();

        // instance, level and counter are each appended once per element, keeping row i aligned
        // across the three columns regardless of the order of the put calls.
        for (ApiserverAuditLevelTotal resData : responseData) {
            instance.add(resData.getInstance());
            level.add(resData.getLevel());
            counter.add(resData.getCounter());
        }

        pack.put("instance", instance);
        pack.put("level", level);
        pack.put("counter", counter);

        DataPackSender.send(secu.OID, pack.getPackType(), DataOutputX.toBytes(pack));

        if (conf.debug || conf.control_plane_debug) {
            Logger.println("[ApiserverAuditLevelTotal[]]send", "send to master success, oid=" + secu.OID);
        }
    }

    private void apiserverCurrentInflightRequests(long now) throws IOException {
        // Gauge of in-flight requests per request kind and instance, sent as one pack per minute.
        ApiserverCurrentInflightRequests[] responseData = client.execute("/apiserver-current-inflight-requests", ApiserverCurrentInflightRequests[].class);
        if (responseData == null) {
            return;
        }

        SecurityMaster secu = SecurityMaster.getInstance();
        final StatGeneralPack pack = new StatGeneralPack((short) 2321);

        pack.id = "kube_apiserver_current_inflight_requests";
        pack.time = now;
        pack.dataStartTime = now - 60000L;
        pack.pcode = secu.PCODE;

        final StringList requestKind = new StringList();
        final StringList instance = new StringList();
        final DoubleList gauge = new DoubleList();

        // requestKind, instance and gauge each receive one entry per element, so their indexes
        // stay aligned.
        for (ApiserverCurrentInflightRequests resData : responseData) {
            requestKind.add(resData.getRequestKind());
            instance.add(resData.getInstance());
            gauge.add(resData.getGauge());
        }

        pack.put("instance", instance);
        pack.put("requestKind", requestKind);
        pack.put("gauge", gauge);

        DataPackSender.send(secu.OID, pack.getPackType(), DataOutputX.toBytes(pack));

        if (conf.debug || conf.control_plane_debug) {
            Logger.println("[ApiserverCurrentInflightRequests[]]send", "send to master success, oid=" + secu.OID);
        }
    }

    private void apiserverRequestTotal(long now) throws IOException {
        // Request counter with the same labels as the duration histogram plus the response code,
        // sent as a single pack.
        ApiserverRequestTotal[] responseData = client.execute("/apiserver-request-total", ApiserverRequestTotal[].class);
        if (responseData == null) {
            return;
        }

        SecurityMaster secu = SecurityMaster.getInstance();
        final StatGeneralPack pack = new StatGeneralPack((short) 2321);

        pack.id = "kube_apiserver_request_total";
        pack.time = now;
        pack.dataStartTime = now - 60000L;
        pack.pcode = secu.PCODE;

        final StringList code = new StringList();
        final StringList component = new StringList();
        final StringList dryRun = new StringList();
        final StringList group = new StringList();
        final StringList resource = new StringList();
        final StringList scope = new StringList();
        final StringList subresource = new StringList();
        final StringList verb = new StringList();
        final StringList version = new StringList();
        final StringList instance = new StringList();
        final DoubleList counter = new DoubleList();

        // Eleven columns are filled once per element. Adding or removing a label means changing
        // both the add here and the matching put below, or that column is missing or misaligned.
        for (ApiserverRequestTotal resData : responseData) {
            code.add(resData.getCode());
            component.add(resData.getComponent());
            dryRun.add(resData.getDryRun());
            group.add(resData.getGroup());
            resource.add(resData.getResource());
            scope.add(resData.getScope());
            subresource.add(resData.getSubresource());
            verb.add(resData.getVerb());
            version.add(resData.getVersion());
            instance.add(resData.getInstance());
            counter.add(resData.getCounter());
        }

        pack.put("code", code);
        pack.put("component", component);
        pack.put("dryRun", dryRun);
        pack.put("group", group);
        pack.put("resource", resource);
        pack.put("scope", scope);
        pack.put("subresource", subresource);
        pack.put("verb", verb);
        pack.put("version", version);
        pack.put("instance", instance);
        pack.put("counter", counter);

        // Sent only after every row is collected, so a failing getter leaves this metric unsent
        // for the minute while collectMetric lets the others continue.
        DataPackSender.send(secu.OID, pack.getPackType(), DataOutputX.toBytes(pack));

        if (conf.debug || conf.control_plane_debug) {
            Logger.println("[ApiserverRequestTotal[]]send", "send to master success, oid=" + secu.OID);
        }
    }
}
