/*
 * Wraps a Kubernetes ApiClient to list replica sets, pods and the agent's node, and keeps a pod
 * snapshot keyed by UID plus the static workerNode. When collect_apiserver_metric_by_leader is
 * set, each iterateAllPodsCache call refreshes the snapshot through KubeMasterApiClient at most
 * once per interval; otherwise the first call starts a background thread that re-lists pods via
 * iterateAllPods. getPodFromCache and getAllContainerSpec only read the snapshot, returning null
 * until a refresh has stored one.
 */
package valvadex.agent.util;

import io.kubernetes.client.custom.Quantity;
import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.Configuration;
import io.kubernetes.client.openapi.apis.AppsV1Api;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1Node;
import io.kubernetes.client.openapi.models.V1NodeList;
import io.kubernetes.client.openapi.models.V1NodeStatus;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodList;
import io.kubernetes.client.openapi.models.V1ReplicaSet;
import io.kubernetes.client.openapi.models.V1ReplicaSetList;
import io.kubernetes.client.util.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.task.facade.ValvadexNodeHelper;
import valvadex.agent.master.KubeMasterApiClient;
import valvadex.agent.model.ContainerSummary;
import valvadex.kube.KubernetesJson;
import valvadex.kube.PodContainers;
import valvadex.lang.H1;
import valvadex.util.DateUtil;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.ThreadUtil;

public class KubeApiHelper {

    private final static int KUBERNETES_API_TIMEOUT = Integer.MAX_VALUE - 1;

    private static KubeApiHelper instance;
    private ApiClient globalClient;

    private boolean isCacheFillerStarted = false;
    /**
     * Replaced by a whole new map on each refresh, never edited in place, so readers always see
     * one complete snapshot.
     */
    private volatile StringKeyLinkedMap<V1Pod> allPodsCache;
    /**
     * Millisecond clock for the leader-mode throttle; the default comes from System.nanoTime, so
     * wall-clock jumps do not affect it.
     */
    private final LongSupplier inventoryClock;
    /**
     * Leader-mode state, touched only inside the synchronized getLeaderPodsFromCache: the last
     * array served, whether a refresh was ever tried, and when the last try ended.
     */
    private V1Pod[] leaderPods = new V1Pod[0];
    private boolean leaderInventoryAttempted;
    private long leaderInventoryCompletedAt;


    public KubeApiHelper() {
        this(() -> System.nanoTime() / 1_000_000L);
    }

    KubeApiHelper(final LongSupplier inventoryClock) {
        this.inventoryClock = inventoryClock;
    }

    KubeApiHelper(final ApiClient client) {
        this();
        this.globalClient = configureClient(client, KUBERNETES_API_TIMEOUT);
    }

    /**
     * Synchronized so concurrent first callers share one instance; it is stored only after init
     * succeeds, so an IOException propagates and the next call tries again.
     */
    public static synchronized final KubeApiHelper getInstance() throws IOException {
        if (instance == null) {
            KubeApiHelper inst = new KubeApiHelper();
            inst.init();
            instance = inst;
        }
        return instance;
    }

    private void init() throws IOException {
        this.globalClient = initClient(KUBERNETES_API_TIMEOUT);
    }

    /**
     * The client is also set as the library default, so API objects built without an explicit
     * client use this one.
     */
    private ApiClient initClient(int timeout) throws IOException {
        ApiClient client = configureClient(Config.fromCluster(), timeout);
        Configuration.setDefaultApiClient(client);
        return client;
    }

    /**
     * Changes and returns the same client: project JSON handling, KubernetesApiRetryInterceptor
     * added to a rebuilt HTTP client, then the read timeout.
     */
    private static ApiClient configureClient(final ApiClient client, final int timeout) {
        client.setJSON(KubernetesJson.create());
        client.setHttpClient(client.getHttpClient().newBuilder().addInterceptor(new KubernetesApiRetryInterceptor()).build());
        client.setReadTimeout(timeout);
        return client;
    }

    /**
     * One unpaged call over all namespaces with every filter null; each item goes to h.process,
     * and any exception, including one from h, is logged and ends the iteration.
     */
    public void listReplicas(H1<V1ReplicaSet> h) {
        AppsV1Api api = new AppsV1Api(globalClient);
        try {
            V1ReplicaSetList replicaSets = api.listReplicaSetForAllNamespaces(
                null, null, null,null, null,
                null, null, null, null, null);

            for (V1ReplicaSet next : replicaSets.getItems()) {
                h.process(next);
            }
        } catch (ApiException e) {
            Logger.println("KAH84",e);
        } catch (Exception e) {
            Logger.println("KAH86",e);
        }
    }


    /**
     * Does nothing while no snapshot exists, as on a first background-mode call before the thread
     * has stored one; an exception for one pod is ignored and the next pod is still processed.
     */
    public void iterateAllPodsCache(String fieldSelector, H1<V1Pod> h) {
        V1Pod[] pods = getAllPodsFromCache(fieldSelector);
        if (pods == null) return;
        for (V1Pod pod : pods) {
            try {
                if(pod.getMetadata() != null) {
                }
                h.process(pod);
            } catch (Exception e) {
                ExceptionUtil.ignore(e);
            }
        }
    }

    /**
     * In background mode the refresher keeps the fieldSelector of the first call for all its
     * refreshes, so later selectors have no effect, and leader mode ignores it; the result is an
     * array built from the current snapshot.
     */
    private V1Pod[] getAllPodsFromCache(final String fieldSelector) {
        final KubeApiHelper kubeApiHelper = this;
        final Configure conf = Configure.getInstance();
        if (conf.collect_apiserver_metric_by_leader) {
            return getLeaderPodsFromCache(conf);
        }

        synchronized (kubeApiHelper) {
            //최초 한번 호출
            if (isCacheFillerStarted == false) {
                isCacheFillerStarted = true;
                SimpleThreadUtil.runAsync(new Runnable() {
                    @Override
                    public void run() {
                        runInterval();
                    }

                    // Refreshes once, pauses 2 s, then polls every 200 ms and refreshes when more
                    // than max(5000, collect_interval) has passed, re-reading the interval each
                    // pass; collect_interval 3000 thus means a refresh about every 5 s. Since
                    // lastExecutionTime starts at 0, the first pass after the pause refreshes
                    // again at once.
                    void runInterval() {
                        populateAllPods();
                        populateNode();
                        long lastExecutionTime = 0;
                        ThreadUtil.sleep(2000);
                        for (; ; ) {
                            int interval = Math.max(5000, conf.collect_interval);
                            long now = DateUtil.currentTime();
                            if (now - lastExecutionTime > interval) {
                                if (conf.debug) Logger.println("getAllPodsFromCache201", "interval=" + interval);
                                lastExecutionTime = now;
                                populateAllPods();
                                populateNode();
                            }
                            ThreadUtil.sleep(200);
                        }
                    }

                    // The new map is published even when listing fails partway, so a failed
                    // refresh leaves a partial or empty snapshot instead of the previous one.
                    private void populateAllPods() {
                        final StringKeyLinkedMap<V1Pod> pods = new StringKeyLinkedMap<>();
                        try {
                            kubeApiHelper.iterateAllPods(fieldSelector, new H1<V1Pod>() {
                                @Override
                                public void process(V1Pod pod) throws Exception {
                                    pods.put(pod.getMetadata().getUid(), pod);
                                }
                            });
                        } catch (Exception e) {
                            ExceptionUtil.ignore(e);
                        }

                        // AtomicReference 대신, volatile 을 사용함, set 전에는 cache는 null 이다.
                        kubeApiHelper.allPodsCache = pods;
                    }

                    // Calls the API only while workerNode is null, so after one success it stops
                    // until getAllContainerSpec clears the field.
                    private void populateNode(){
                        if(workerNode != null)return;
                        try {
                            workerNode = kubeApiHelper.getNode(Configure.getNodeName());
                            ValvadexNodeHelper.setContainerRuntime(workerNode);
                            ValvadexNodeHelper.setAllocatableMemory(workerNode);
                        } catch ( ApiException e){
                            ExceptionUtil.ignore(e);
                        }
                    }


                });
            }
        }
        if (kubeApiHelper.allPodsCache != null) {
            int size = kubeApiHelper.allPodsCache.size();
            return kubeApiHelper.allPodsCache.valueArray(new V1Pod[size]);
        }
        return null;
    }

    /**
     * Serves the cached array while less than max(5000, collect_interval) has passed since the
     * last attempt ended: with collect_interval 3000 and an attempt ending at 20000, calls until
     * 24999 get the cached array and 25000 refreshes. A failed or null response keeps the old
     * arrays but still restarts that wait.
     */
    private synchronized V1Pod[] getLeaderPodsFromCache(final Configure conf) {
        long now = inventoryClock.getAsLong();
        if (leaderInventoryAttempted && now - leaderInventoryCompletedAt < Math.max(5000, conf.collect_interval)) {
            return leaderPods;
        }
        // Retried on each refresh while unset, including after getAllContainerSpec clears it.
        if (workerNode == null) {
            try {
                workerNode = getNode(Configure.getNodeName());
                ValvadexNodeHelper.setContainerRuntime(workerNode);
                ValvadexNodeHelper.setAllocatableMemory(workerNode);
            } catch (Throwable e) {
                if(conf.debug) Logger.println("KAH[156]", "PopulateNode // error=" + e.getMessage());
            }
        }
        try {
            V1PodList pods = KubeMasterApiClient.getInstance().send();
            if(pods == null){
                if(conf.debug) Logger.println("KAH[164]", "PopulatePod // pods==null");
                return leaderPods;
            }
            List<V1Pod> list = pods.getItems();
            // The map and the array are both built before either field is assigned, so an
            // exception midway keeps the previous snapshot and array together.
            StringKeyLinkedMap<V1Pod> snapshot = new StringKeyLinkedMap<>();
            for (V1Pod pod : list) {
                snapshot.put(pod.getMetadata().getUid(), pod);
            }
            V1Pod[] refreshed = list.toArray(new V1Pod[list.size()]);
            // Leader mode fills allPodsCache too, so getPodFromCache and getAllContainerSpec
            // behave the same in both modes.
            allPodsCache = snapshot;
            leaderPods = refreshed;
        } catch (Throwable e) {
            if(conf.debug) Logger.println("KAH[176]", "PopulatePods // error=" + e.getMessage());
        } finally {
            leaderInventoryAttempted = true;
            leaderInventoryCompletedAt = inventoryClock.getAsLong();
        }
        return leaderPods;
    }

    /**
     * Unlocked read of the current snapshot; returns null for a null UID or before any snapshot
     * exists.
     */
    public V1Pod getPodFromCache(String podUid) {
        if (podUid != null && allPodsCache != null) {
            return allPodsCache.get(podUid);
        }
        return null;
    }


    /**
     * Requests pages of up to pod_query_limit pods and hands each page to h before following the
     * continue token; it stops when the response, its metadata or the token is null or the token
     * is empty. An ApiException is printed and ends the listing, keeping what h already saw; other
     * exceptions propagate.
     */
    public void iterateAllPods(String fieldSelector, H1<V1Pod> h) throws Exception {
        CoreV1Api api = new CoreV1Api(globalClient);

        String _continue = null;
        Integer limit = Configure.getInstance().pod_query_limit;
        Configure.getInstance();

        try {
            while (true) {
                V1PodList pods = api.listPodForAllNamespaces(null, _continue,
                    fieldSelector, null, limit, null, null, null,
                    null, null);

                if (pods != null && h != null) {
                    for (V1Pod next : pods.getItems()) {
                        h.process(next);
                    }
                }

                if (pods == null) break;
                if (pods.getMetadata() == null) break;
                if (pods.getMetadata().getContinue() == null) break;
                if (pods.getMetadata() == null) break;
                if (pods.getMetadata().getContinue().isEmpty()) break;
                _continue = pods.getMetadata().getContinue();
            }
        } catch (ApiException e) {
            ExceptionUtil.printStackTrace(e);
        }

    }

    /**
     * Uses a metadata.name field selector on listNode rather than a direct read, returning the
     * first match or null when none matches.
     */
    public V1Node getNode(String nodeName) throws ApiException {
        CoreV1Api api = new CoreV1Api(globalClient);

        String fieldSelector = "metadata.name=" + nodeName;
        V1NodeList listNodeResp = api.listNode(null, null, null, fieldSelector, null, null, null, null, null, null);

        List<V1Node> listNodeRespItems = listNodeResp.getItems();

        if (listNodeRespItems == null || listNodeRespItems.size() < 1) {
            return null;
        }
        return listNodeRespItems.get(0);
    }

    /**
     * Static, so shared by every instance; both refresh paths fetch it only while null, and
     * getAllContainerSpec resets it.
     */
    public static V1Node workerNode;


    /**
     * Makes one ContainerSummary per collectible container of every snapshot pod, passing the
     * node's cpu, memory and ephemeral-storage capacity; returns null without a non-empty
     * snapshot, a node or a node status, and an empty array when no summary results.
     */
    public ContainerSummary[] getAllContainerSpec() {
        if (allPodsCache == null || allPodsCache.size() < 1) { return null; }
        if (workerNode == null) { return null;}

        V1NodeStatus nodeStatus = workerNode.getStatus();
        if (nodeStatus == null) { return null; }

        Map<String, Quantity> nodeCapacity = nodeStatus.getCapacity();
        // Clearing workerNode makes the next refresh fetch the node again rather than keep one
        // without the needed capacity.
        if (nodeCapacity == null || !nodeCapacity.containsKey("cpu") || !nodeCapacity.containsKey("memory")) {
            workerNode = null;
            return null;
        }

        Quantity nodeCpu = nodeCapacity.get("cpu");
        Quantity nodeMemory = nodeCapacity.get("memory");
        Quantity nodeEphemeralStorage = nodeCapacity.get("ephemeral-storage");

        List<ContainerSummary> allContSpec = new ArrayList<>();
        Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<V1Pod>> entries = allPodsCache.entries();
        while (entries.hasMoreElements()) {
            StringKeyLinkedMap.StringKeyLinkedEntry<V1Pod> en = entries.nextElement();
            V1Pod v1pod = en.getValue();
            if (v1pod.getStatus() == null) { continue; }

            V1ObjectMeta podMeta = v1pod.getMetadata();
            if (podMeta == null) { continue; }

            String podUid = podMeta.getUid();
            String podName = podMeta.getName();
            // Epoch milliseconds at whole-second precision, since toEpochSecond drops the
            // fraction; 0 when the timestamp is missing.
            long podCreated = podMeta.getCreationTimestamp() != null ? podMeta.getCreationTimestamp().toEpochSecond() * 1000 : 0L;
            Map<String, String> podLabels = podMeta.getLabels();
            String podPhase = v1pod.getStatus().getPhase();
            String podNamespace = podMeta.getNamespace();

            // Containers for which fromContainerStatus returns null are left out; pods lacking
            // status or metadata were already skipped above.
            for (PodContainers.Entry entry : PodContainers.collectible(v1pod)) {
                ContainerSummary summary = ContainerSummary.fromContainerStatus(
                        podUid, podName, podCreated, podPhase, podLabels, podNamespace,
                        entry.status, entry.spec, nodeCpu, nodeMemory, nodeEphemeralStorage);
                if (summary != null) {
                    allContSpec.add(summary);
                }
            }
        }
        return allContSpec.toArray(new ContainerSummary[0]);
    }

}
