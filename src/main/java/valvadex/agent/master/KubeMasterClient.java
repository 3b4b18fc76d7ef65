package valvadex.agent.master;

import io.kubernetes.client.openapi.apis.BatchV1Api;
import io.kubernetes.client.openapi.models.V1Job;
import io.kubernetes.client.openapi.models.V1OwnerReference;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1ReplicaSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.util.KubeApiHelper;
import valvadex.lang.H1;
import valvadex.lang.H2;
import valvadex.util.ThreadUtil;

/**
 * Workload owners of this node's pods: pod to ReplicaSet or ReplicationController, ReplicaSet to
 * its owner, Job to CronJob. The first two are refreshed each collect_interval on this thread.
 */
public class KubeMasterClient extends Thread {
    private static KubeMasterClient instance;

    private volatile Map<String, String> replicasetByPod = new HashMap<String, String>();
    private volatile Map<String, String> replicationcontrollerByPod = new HashMap<String, String>();
    // "namespace/replicaset" to {kind, name} of its first owner.
    private volatile Map<String, String[]> parentByReplicaset = new HashMap<String, String[]>();
    // "namespace/job" to its CronJob, null when it has none; emptied on each refresh.
    private final Map<String, String> cronJobByJob = new HashMap<String, String>();

    KubeMasterClient() {
    }

    public synchronized static KubeMasterClient getInstance() {
        if (instance == null) {
            instance = new KubeMasterClient();
            instance.setName("ValvaDex-KubeMaster");
            instance.setDaemon(true);
            instance.start();
        }
        return instance;
    }

    public void run() {
        Configure conf = Configure.getInstance();
        conf.waitForInit();
        while (true) {
            try {
                refresh(KubeApiHelper.getInstance());
            } catch (Throwable th) {
                Logger.println("KubeMasterClient", 60, th);
            }
            ThreadUtil.sleep(conf.collect_interval);
        }
    }

    /**
     * Pod owners come from KubeApiHelper's cache of this node's pods, ReplicaSet owners from
     * listReplicas; each map is replaced whole.
     */
    void refresh(KubeApiHelper kube) {
        final Map<String, String> rs = new HashMap<String, String>();
        final Map<String, String> rc = new HashMap<String, String>();
        kube.iterateAllPodsCache("spec.nodeName=" + Configure.getNodeName(), new H1<V1Pod>() {
            public void process(V1Pod pod) throws Exception {
                if (pod.getMetadata() == null || pod.getMetadata().getOwnerReferences() == null) {
                    return;
                }
                for (V1OwnerReference owner : pod.getMetadata().getOwnerReferences()) {
                    if ("ReplicaSet".equals(owner.getKind())) {
                        rs.put(pod.getMetadata().getName(), owner.getName());
                    } else if ("ReplicationController".equals(owner.getKind())) {
                        rc.put(pod.getMetadata().getName(), owner.getName());
                    }
                }
            }
        });
        final Map<String, String[]> parents = new HashMap<String, String[]>();
        kube.listReplicas(new H1<V1ReplicaSet>() {
            public void process(V1ReplicaSet replicaSet) throws Exception {
                List<V1OwnerReference> owners = replicaSet.getMetadata().getOwnerReferences();
                if (owners != null && !owners.isEmpty()) {
                    parents.put(replicaSet.getMetadata().getNamespace() + "/" + replicaSet.getMetadata().getName(),
                            new String[] { owners.get(0).getKind(), owners.get(0).getName() });
                }
            }
        });
        replicasetByPod = rs;
        replicationcontrollerByPod = rc;
        parentByReplicaset = parents;
        synchronized (cronJobByJob) {
            cronJobByJob.clear();
        }
    }

    public String getReplicasetByPod(String podName) {
        return replicasetByPod.get(podName);
    }

    public String getReplicationcontrollerByPod(String podName) {
        return replicationcontrollerByPod.get(podName);
    }

    /**
     * Calls h with the owner's kind and name, e.g. ("Deployment", "web"); not at all when the
     * ReplicaSet has no owner or is not known yet.
     */
    public void getParentByReplicaset(String ns, String rsName, H2<String, String> h) throws Exception {
        String[] parent = parentByReplicaset.get(ns + "/" + rsName);
        if (parent != null) {
            h.process(parent[0], parent[1]);
        }
    }

    /**
     * Reads the Job through the API (KubeApiHelper's client is the library default) once per
     * refresh and calls h with its CronJob, if it has one.
     */
    public void getParentByJob(String ns, String jobName, H1<String> h) throws Exception {
        String key = ns + "/" + jobName;
        String cronJob;
        synchronized (cronJobByJob) {
            if (cronJobByJob.containsKey(key)) {
                cronJob = cronJobByJob.get(key);
            } else {
                cronJob = null;
                // A failed read is cached too, so it is not retried before the next refresh.
                try {
                    V1Job job = new BatchV1Api().readNamespacedJob(jobName, ns, null);
                    List<V1OwnerReference> owners = job.getMetadata() == null ? null : job.getMetadata().getOwnerReferences();
                    if (owners != null) {
                        for (V1OwnerReference owner : owners) {
                            if ("CronJob".equals(owner.getKind())) {
                                cronJob = owner.getName();
                            }
                        }
                    }
                } finally {
                    cronJobByJob.put(key, cronJob);
                }
            }
        }
        if (cronJob != null) {
            h.process(cronJob);
        }
    }
}
