package valvadex.agent.counter.task.facade;

import io.kubernetes.client.custom.Quantity;
import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1Node;
import io.kubernetes.client.openapi.models.V1VolumeMount;

import java.io.File;
import java.io.IOException;

import valvadex.agent.model.PressureValues;
import valvadex.agent.util.CAdvisorHelper;
import valvadex.lang.value.FloatValue;
import valvadex.lang.value.MapValue;

/**
 * Facts about the node, read from its /proc and /sys under the host path prefix, plus what the
 * Kubernetes API says about the node and the node-helper container.
 */
public class ValvadexNodeHelper {
    private static ValvadexNodeHelper instance;

    private static volatile String prefix = "";
    private static int cgroupVersion = 1;
    private static String cgroupMode = "v1";
    private static String psiAvailable = "false";
    private static String virtualization = "none";
    private static String hypervisor = "none";

    private static volatile String clientInstallTargetContainerRuntime;
    private static volatile String containerRuntime;
    private static volatile long allocatableMemory;

    public synchronized static ValvadexNodeHelper getInstance() {
        if (instance == null) {
            instance = new ValvadexNodeHelper();
        }
        return instance;
    }

    public static void setPrefix(String sysPrefix) {
        prefix = sysPrefix == null ? "" : sysPrefix;
    }

    private static File file(String path) {
        return new File(prefix + path);
    }

    /**
     * Detects the cgroup layout (v2 unified, v1, or hybrid: v1 controllers with a v2 tree under
     * "unified"), whether the kernel has PSI, and whether the node is a virtual machine.
     */
    public static void setCgroupVersion() {
        if (file("/sys/fs/cgroup/cgroup.controllers").exists()) {
            cgroupVersion = 2;
            cgroupMode = "v2";
        } else {
            cgroupVersion = 1;
            cgroupMode = file("/sys/fs/cgroup/unified/cgroup.controllers").exists() ? "hybrid" : "v1";
        }
        psiAvailable = String.valueOf(file("/proc/pressure/cpu").exists());

        String cpuinfo = CAdvisorHelper.read(file("/proc/cpuinfo"));
        boolean vm = (cpuinfo != null && cpuinfo.contains(" hypervisor")) || file("/sys/hypervisor/type").exists();
        virtualization = vm ? "vm" : "none";
        String hv = CAdvisorHelper.read(file("/sys/hypervisor/type"));
        if (hv == null && vm) {
            hv = CAdvisorHelper.read(file("/sys/class/dmi/id/sys_vendor"));
        }
        hypervisor = hv == null || hv.trim().isEmpty() ? "none" : hv.trim();
    }

    public static int getCgroupVersion() {
        return cgroupVersion;
    }

    public static String getCgroupMode() {
        return cgroupMode;
    }

    public static String getPsiAvailable() {
        return psiAvailable;
    }

    public static String getNodeVirtualization() {
        return virtualization;
    }

    public static String getNodeHypervisor() {
        return hypervisor;
    }

    /**
     * The number of "cpuN" lines in /proc/stat.
     */
    public int GetCPUNum() throws IOException {
        String stat = CAdvisorHelper.read(file("/proc/stat"));
        if (stat == null) {
            throw new IOException("cannot read " + file("/proc/stat"));
        }
        int n = 0;
        for (String line : stat.split("\n")) {
            if (line.length() > 3 && line.startsWith("cpu") && Character.isDigit(line.charAt(3))) {
                n++;
            }
        }
        if (n == 0) {
            throw new IOException("no cpu in " + file("/proc/stat"));
        }
        return n;
    }

    /**
     * The vendor_id of /proc/cpuinfo, else its model name, else "".
     */
    public String getCpuType() {
        String cpuinfo = CAdvisorHelper.read(file("/proc/cpuinfo"));
        String model = "";
        if (cpuinfo != null) {
            for (String line : cpuinfo.split("\n")) {
                int i = line.indexOf(':');
                if (line.startsWith("vendor_id") && i > 0) {
                    return line.substring(i + 1).trim();
                }
                if (line.startsWith("model name") && i > 0 && model.isEmpty()) {
                    model = line.substring(i + 1).trim();
                }
            }
        }
        return model;
    }

    /**
     * MemTotal in bytes, 0 when unknown.
     */
    public long getOSMemory() {
        return CAdvisorHelper.meminfo(CAdvisorHelper.read(file("/proc/meminfo")), "MemTotal:");
    }

    /**
     * Node-wide stall totals (psi_cpu_some_total ... psi_io_full_total, microseconds) from
     * /proc/pressure; null when the kernel has no PSI.
     */
    public static MapValue getNodePsiPerf() {
        MapValue m = null;
        String[][] groups = {{"cpu", "cpu"}, {"memory", "mem"}, {"io", "io"}};
        for (String[] g : groups) {
            String text = CAdvisorHelper.read(file("/proc/pressure/" + g[0]));
            if (text == null) {
                continue;
            }
            PressureValues pv = PressureValues.parse(text);
            if (m == null) {
                m = new MapValue();
            }
            m.put("psi_" + g[1] + "_some_total", pv.someTotal);
            m.put("psi_" + g[1] + "_full_total", pv.fullTotal);
        }
        return m;
    }

    /**
     * conntrack_count, conntrack_max and conntrack_usage (percent); null when the node has no
     * conntrack table.
     */
    public static MapValue getNodeConntrackPerf() {
        String count = CAdvisorHelper.read(file("/proc/sys/net/netfilter/nf_conntrack_count"));
        String max = CAdvisorHelper.read(file("/proc/sys/net/netfilter/nf_conntrack_max"));
        if (count == null || max == null) {
            return null;
        }
        long c = Long.parseLong(count.trim());
        long m = Long.parseLong(max.trim());
        MapValue mv = new MapValue();
        mv.put("conntrack_count", c);
        mv.put("conntrack_max", m);
        mv.put("conntrack_usage", new FloatValue(m > 0 ? 100f * c / m : 0));
        return mv;
    }

    /**
     * The runtime the node-helper container was installed for, null until such a container is
     * seen.
     */
    public static String getClientInstallTargetContainerRuntime() {
        return clientInstallTargetContainerRuntime;
    }

    /**
     * Takes the runtime from the socket the container mounts (containerd, crio or docker);
     * "unknown" when none is mounted.
     */
    public static void setClientInstallTargetContainerRuntime(V1Container container) {
        String runtime = "unknown";
        if (container != null && container.getVolumeMounts() != null) {
            for (V1VolumeMount m : container.getVolumeMounts()) {
                String path = m.getMountPath() == null ? "" : m.getMountPath();
                for (String r : new String[]{"containerd", "crio", "docker"}) {
                    if (path.contains(r)) {
                        runtime = r;
                    }
                }
            }
        }
        clientInstallTargetContainerRuntime = runtime;
    }

    /**
     * The node's runtime as the kubelet reports it, e.g. "containerd://1.7.2"; null when unknown.
     */
    public static String getContainerRuntime() {
        return containerRuntime;
    }

    /** A null node (no node with this name) changes nothing. */
    public static void setContainerRuntime(V1Node node) {
        if (node != null && node.getStatus() != null && node.getStatus().getNodeInfo() != null) {
            containerRuntime = node.getStatus().getNodeInfo().getContainerRuntimeVersion();
        }
    }

    /** Bytes; 0 when unknown. */
    public static long getAllocatableMemory() {
        return allocatableMemory;
    }

    /** A null node, or one without allocatable memory, changes nothing. */
    public static void setAllocatableMemory(V1Node node) {
        if (node == null || node.getStatus() == null || node.getStatus().getAllocatable() == null) {
            return;
        }
        Quantity q = node.getStatus().getAllocatable().get("memory");
        if (q != null) {
            allocatableMemory = q.getNumber().longValue();
        }
    }
}
