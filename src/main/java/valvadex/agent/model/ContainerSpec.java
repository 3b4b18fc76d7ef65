package valvadex.agent.model;

import java.util.Map;

import valvadex.util.StringKeyLinkedMap;

/**
 * One container of this node as the collectors see it.
 */
public class ContainerSpec {
    /** Runtime container id without the "runtime://" prefix. */
    public String id;
    public int idhash;
    /** 'r' running, 'w' waiting, 'e' exited, 'u' unknown. */
    public char state;
    /** "running", "waiting" or "terminated". */
    public String kube_state;
    public String status;

    public String namespace;
    public String podname;
    public String podUid;
    public String podPhase;
    public StringKeyLinkedMap<String> labels = new StringKeyLinkedMap<String>();
    public ContainerNames names;

    public String image;
    public String imageid;
    public int imagehash;
    public String command;
    /** Epoch ms, 0 when unknown. */
    public long created;
    public String containerSoftware;

    /** Comma-joined, one entry per declared port, e.g. "8080, 9090". */
    public String containerPortList;
    public String containerPortNameList;
    public String containerPortHostIPList;
    public String containerPortHostPortList;
    public String containerPortProtocolList;

    /** mcore. */
    public long cpuRequest;
    /** A CFS quota in µs when cpuperiod > 0, otherwise mcore. */
    public long cpuLimit;
    /** CFS period in µs, 0 when none. */
    public long cpuperiod;
    /** bytes. */
    public long memRequest;
    public long memLimit;
    public long ephemeralStorageRequest;
    public long ephemeralStorageLimit;
    public boolean cpuRequestContained;
    public boolean cpuLimitContained;
    public boolean memoryRequestContained;
    public boolean memoryLimitContained;
    public boolean ephemeralStorageRequestContained;
    public boolean ephemeralStorageLimitContained;
    /** GPU resources by name, e.g. "nvidia.com/gpu" = "1"; null when none. */
    public Map<String, String> gpuResources;

    public String kubeConState;
    public String kubeConStateReason;
    public String kubeLastConState;
    public String kubeLastConStateReason;
    /** Epoch ms of the previous run, 0 when unknown. */
    public long kubeLastConStarted;
    public long kubeLastConFinished;
    /** 1 ready, 0 not. */
    public int ready;
}
