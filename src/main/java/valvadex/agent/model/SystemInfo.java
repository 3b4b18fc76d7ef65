/*
 * Holds a daemon status report that Jackson binds from a JSON object with PascalCase keys, each
 * public field mapped to its key by an explicit @JsonProperty name. Fields use wrapper types, so a
 * key missing from the input leaves its field null rather than zero or false. Nested objects bind
 * into their own model classes, while the untyped members (SystemStatus, GenericResources, Labels)
 * accept whatever JSON shape arrives.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Keys with no matching field are skipped instead of failing the bind, so a report carrying extra
 * keys still maps.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SystemInfo {

    /**
     * The Java names follow the JSON keys with only the first letter lowercased, hence iD,
     * cPUShares and oSType; the annotation, not the field name, decides which key is read.
     */
    @JsonProperty("ID")
    public String iD;
    @JsonProperty("Builder")
    public String builder;
    /**
     * Counts are Long, not long, so absent and zero stay distinct: {"Containers":0} gives 0, while
     * an object without the key leaves null.
     */
    @JsonProperty("Containers")
    public Long containers;
    @JsonProperty("ContainersRunning")
    public Long containersRunning;
    @JsonProperty("ContainersPaused")
    public Long containersPaused;
    @JsonProperty("ContainersStopped")
    public Long containersStopped;
    @JsonProperty("Images")
    public Long images;
    @JsonProperty("Driver")
    public String driver;
    @JsonProperty("DriverStatus")
    public List<List<String>> driverStatus = null;
    /**
     * Typed Object, so Jackson keeps the raw value: a JSON object becomes a Map, an array a List,
     * and null stays null.
     */
    @JsonProperty("SystemStatus")
    public Object systemStatus;
    @JsonProperty("Plugins")
    public Plugins plugins;
    /**
     * Capability flags are Boolean, so callers must check for null before unboxing, or an absent
     * key throws NullPointerException.
     */
    @JsonProperty("MemoryLimit")
    public Boolean memoryLimit;
    @JsonProperty("SwapLimit")
    public Boolean swapLimit;
    @JsonProperty("KernelMemory")
    public Boolean kernelMemory;
    @JsonProperty("KernelMemoryTCP")
    public Boolean kernelMemoryTCP;
    @JsonProperty("CpuCfsPeriod")
    public Boolean cpuCfsPeriod;
    @JsonProperty("CpuCfsQuota")
    public Boolean cpuCfsQuota;
    @JsonProperty("CPUShares")
    public Boolean cPUShares;
    @JsonProperty("CPUSet")
    public Boolean cPUSet;
    @JsonProperty("PidsLimit")
    public Boolean pidsLimit;
    @JsonProperty("IPv4Forwarding")
    public Boolean iPv4Forwarding;
    @JsonProperty("BridgeNfIptables")
    public Boolean bridgeNfIptables;
    @JsonProperty("BridgeNfIp6tables")
    public Boolean bridgeNfIp6tables;
    @JsonProperty("Debug")
    public Boolean debug;
    @JsonProperty("NFd")
    public Long nFd;
    @JsonProperty("OomKillDisable")
    public Boolean oomKillDisable;
    @JsonProperty("NGoroutines")
    public Long nGoroutines;
    @JsonProperty("SystemTime")
    public String systemTime;
    @JsonProperty("LoggingDriver")
    public String loggingDriver;
    @JsonProperty("CgroupDriver")
    public String cgroupDriver;
    @JsonProperty("NEventsListener")
    public Long nEventsListener;
    @JsonProperty("KernelVersion")
    public String kernelVersion;
    @JsonProperty("OperatingSystem")
    public String operatingSystem;
    @JsonProperty("OSType")
    public String oSType;
    @JsonProperty("Architecture")
    public String architecture;
    @JsonProperty("IndexServerAddress")
    public String indexServerAddress;
    @JsonProperty("RegistryConfig")
    public RegistryConfig registryConfig;
    @JsonProperty("NCPU")
    public Long nCPU;
    @JsonProperty("MemTotal")
    public Long memTotal;
    @JsonProperty("GenericResources")
    public Object genericResources;
    @JsonProperty("DockerRootDir")
    public String dockerRootDir;
    @JsonProperty("HttpProxy")
    public String httpProxy;
    @JsonProperty("HttpsProxy")
    public String httpsProxy;
    @JsonProperty("NoProxy")
    public String noProxy;
    @JsonProperty("Name")
    public String name;
    @JsonProperty("Labels")
    public List<Object> labels = null;
    @JsonProperty("ExperimentalBuild")
    public Boolean experimentalBuild;
    @JsonProperty("ServerVersion")
    public String serverVersion;
    @JsonProperty("ClusterStore")
    public String clusterStore;
    @JsonProperty("ClusterAdvertise")
    public String clusterAdvertise;
    @JsonProperty("Runtimes")
    public Runtimes runtimes;
    @JsonProperty("DefaultRuntime")
    public String defaultRuntime;
    @JsonProperty("Swarm")
    public Swarm swarm;
    @JsonProperty("LiveRestoreEnabled")
    public Boolean liveRestoreEnabled;
    @JsonProperty("Isolation")
    public String isolation;
    @JsonProperty("InitBinary")
    public String initBinary;
    @JsonProperty("ContainerdCommit")
    public ContainerdCommit containerdCommit;
    @JsonProperty("RuncCommit")
    public RuncCommit runcCommit;
    @JsonProperty("InitCommit")
    public InitCommit initCommit;
    @JsonProperty("SecurityOptions")
    public List<String> securityOptions = null;
    @JsonProperty("ProductLicense")
    public String productLicense;
    @JsonProperty("Warnings")
    public List<String> warnings = null;

}
