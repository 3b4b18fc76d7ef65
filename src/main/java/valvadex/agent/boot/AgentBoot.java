/*
 * Boots the node agent: it fixes the home directory property, reloads configuration, seeds key
 * generation, then calls getInstance on a series of singletons in a fixed order, waiting on the
 * TCP session's connection before the node helpers, scrapers and counter thread are touched. It
 * then builds a ParamPack of JVM, OS, container and cloud details. It may add a server agent pcode
 * taken from configuration or from a license file. It sends that pack as the boot record and keeps
 * it in AgentInfo.info. Failures in the network edge ingress and in the pcode lookup are logged
 * and do not stop boot.
 */
package valvadex.agent.boot;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.List;
import java.util.Properties;

import valvadex.Version;
import valvadex.agent.App;
import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.CounterExecutingManager;
import valvadex.agent.counter.task.AgentInfo;
import valvadex.agent.counter.task.facade.PodVolumeHelper;
import valvadex.agent.counter.task.facade.ValvadexNodeHelper;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.agent.gpu.GPUPerfManager;
import valvadex.agent.k8s.controlplane.apiserver.ApiserverMetricsHandler;
import valvadex.agent.k8s.controlplane.etcd.EtcdMetricsHandler;
import valvadex.agent.logo.Logo;
import valvadex.agent.micro.network.NetworkEdgeServer;
import valvadex.agent.micro.network.NetworkEdgeStartup;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.agent.net.TcpSession;
import valvadex.agent.net.micro.MicroAgentTcpServer;
import valvadex.agent.nodelog.container.ContainerLogSinkManager;
import valvadex.agent.nodelog.watchlog.WatchLogManager;
import valvadex.agent.processor.ProcessorMeta;
import valvadex.agent.scraper.ContainerPerfScraper;
import valvadex.agent.scraper.NodeProcessPerfScraper;
import valvadex.agent.scraper.ScraperNetworkPolicy;
import valvadex.agent.sender.tagcount.ContainerForeignProjectMappingSender;
import valvadex.agent.tools.KubeUtil;
import valvadex.agent.util.CAdvisorHelper;
import valvadex.agent.util.CloudPlatformHelper;
import valvadex.agent.util.ExceptionUtil;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.exec.PanicManager;
import valvadex.lang.H2;
import valvadex.lang.License;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.BooleanValue;
import valvadex.util.FileUtil;
import valvadex.util.JarUtil;
import valvadex.util.KeyGen;
import valvadex.util.SysJMX;

public class AgentBoot extends Thread {

    /**
     * Synchronized on the class, so concurrent calls run one after another; nothing here stops a
     * second call from rerunning the sequence and sending another boot pack.
     */
    public static final synchronized void boot() {
        // 먼저 valvadex.home 지정
        if (System.getProperty("valvadex.home") == null) {
            // Defaults the home to the jar location of App only when no value was given, so an
            // explicit -Dvalvadex.home wins; it is set before the configuration is reloaded so
            // that reload already sees it.
            String home = JarUtil.getJarLocation(App.class);
            System.setProperty("valvadex.home", home);
        }

        Configure conf = Configure.getInstance();
        conf.reload();

        Logo.print();

        // XORs the nanosecond clock with a value derived from the process id, so two agents
        // started at the same instant in different processes get different seeds.
        long seed = System.nanoTime() ^ (SysJMX.getProcessPID() << 32);
        KeyGen.setSeed(seed);

        // The tracker is looked up under the TcpSession class name and handed to the session
        // before the connection wait below.
        H2<String, Boolean> tcpSessionTracker = PanicManager.getInstance().getTracker(TcpSession.class.getName());
        TcpSession.getInstance().setTracker(tcpSessionTracker);

        // Registers the pod volume listener with the cAdvisor helper before any scraper or counter
        // task is created.
        initCadvisor();

      
        TcpRequestMgr.getInstance();
        // Everything after this line, including the boot pack, runs only once this wait returns.
        TcpSession.getInstance().waitForConnection();
        
        // Prefix and cgroup version are set on the node helper before the scrapers and counter
        // thread are created.
        ValvadexNodeHelper.setPrefix(Configure.getSysPrefix());
        ValvadexNodeHelper.setCgroupVersion();
        
        NodeProcessPerfScraper.getInstance();
        ContainerPerfScraper.getInstance();
        
        // Starts the counter thread, which itself waits for configuration init before building its
        // tasks.
        CounterExecutingManager.getInstance();

        MicroAgentTcpServer.getInstance();

        // Network edge ingress; closed on JVM shutdown when started
        try {
            // A null result means no ingress was started, so no shutdown hook is added and nothing
            // is logged.
            final NetworkEdgeServer ingress = NetworkEdgeStartup.start(conf);
            if (ingress != null) {
                // The hook closes the ingress at JVM exit; a close failure logs only the exception
                // class name.
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                    try {
                        ingress.close();
                    } catch (IOException error) {
                        Logger.info("NETWORK_EDGE_CLOSE_FAILED", error.getClass().getSimpleName());
                    }
                }, "valvadex-network-edge-shutdown"));
                Logger.info("NETWORK_EDGE_LISTEN", "127.0.0.1:" + ingress.getPort());
            }
        } catch (Exception error) {
            Logger.info("NETWORK_EDGE_DISABLED",
                "ingress not started: " + error.getClass().getSimpleName()
                    + "; check network_edge_ingest_port and network_edge_ingest_node");
        }
        
        ContainerLogSinkManager.getInstance();
        
        ContainerForeignProjectMappingSender.getInstance();

        // The GPU manager is created only when gpuEnabled is set.
        if (Configure.getInstance().gpuEnabled) {
            GPUPerfManager.getInstance();
        }

        WatchLogManager.getInstance();

        KubernetesAPIHelper.getInstance();
        ScraperNetworkPolicy.getInstance();
        ApiserverMetricsHandler.getInstance();
        EtcdMetricsHandler.getInstance();
        ProcessorMeta.getInstance();

        // Each copy adds a key only when the system property exists, so absent properties leave no
        // entry.
        Properties sysProp = System.getProperties();
        ParamPack param = new ParamPack();
        copy(sysProp, param, "java.version");
        copy(sysProp, param, "java.vendor");
        copy(sysProp, param, "java.home");
        copy(sysProp, param, "os.name");
        copy(sysProp, param, "os.arch");
        copy(sysProp, param, "os.version");
        copy(sysProp, param, "file.encoding");

        RuntimeMXBean rmx = ManagementFactory.getRuntimeMXBean();
        List<String> cmdArgs = rmx.getInputArguments();
        // Memory and stack flags are split after four characters, e.g. "-Xmx512m" becomes key
        // "-Xmx" with value "512m" and "-Xss1m" becomes "-Xss" with "1m"; "-Xint" is stored as a
        // true boolean.
        for (int i = 0; i < cmdArgs.size(); i++) {
            String x = cmdArgs.get(i);
            if (x.startsWith("-Xm") || x.startsWith("-Xs")) {
                param.put(x.substring(0, 4), x.substring(4));
            } else if (x.equals("-Xint")) {
                param.put("-Xint", new BooleanValue(true));
            }
        }

        // ServerAgent의 pcode를 boot 정보에 추가합니다.
        Logger.println("A0618","valvadex_server_agent_enabled=" + Configure.getInstance().valvadex_server_agent_enabled);
        // A directly configured pcode takes priority; the license file is read only when that
        // setting is null or empty.
        if (Configure.getInstance().valvadex_server_agent_enabled) {
            // 우선순위: 1) valvadex_server_agent_pcode 직접 지정
            //          2) valvadex_server_agent_path 경로에서 license 읽기
            String directPcode = Configure.getInstance().valvadex_server_agent_pcode;
            if (directPcode != null && !directPcode.isEmpty()) {
                try {
                    // A value that is not a decimal long is logged with its stack trace and the
                    // license file is not tried, so the pack gets no pcode.
                    long pcode = Long.parseLong(directPcode);
                    param.put("server_agent_pcode", pcode);
                    Logger.println("A137", "Server agent pcode added directly: " + pcode);
                } catch (NumberFormatException e) {
                    Logger.println("E138", "Invalid server agent pcode format: " + directPcode);
                    ExceptionUtil.printStackTrace(e);
                }
            } else {
                String mountedServerAgentConfPath = Configure.getInstance().host_path_prefix;
                // The prefix and path are joined with no separator, e.g. "/host" plus
                // "/etc/agent.conf" gives "/host/etc/agent.conf".
                String serverAgentConfPath = mountedServerAgentConfPath + Configure.getInstance().valvadex_server_agent_path;
                Logger.println("A0618","Server agent conf path: " + serverAgentConfPath);
                try {
                    // 설정 파일에서 license 읽기
                    byte[] fileContentBytes = FileUtil.readAll(new File(serverAgentConfPath));
                    Logger.println("A0618","Server agent conf file content length: " + (fileContentBytes != null ? fileContentBytes.length : 0));
                    // Bytes are decoded with the platform default charset; an empty file skips
                    // both license forms.
                    String fileContent = (fileContentBytes != null) ? new String(fileContentBytes) : null;
                    if (fileContent != null && !fileContent.isEmpty()) {
                        // 따옴표 형식: license="..." 또는 단순 형식: license=...
                        int licenseStartIndex;
                        
                        // The quoted form is tried first; the offset 9 is the length of license="
                        // so, for license="ABC", the value runs from after the opening quote up to
                        // the next quote, giving ABC.
                        int licenseXmlIndex = fileContent.indexOf("license=\"");
                        if (licenseXmlIndex >= 0) {
                            // 따옴표 안에 license 값이 있음
                            licenseStartIndex = licenseXmlIndex + 9; // "license=\"" 다음
                            int licenseEndIndex = fileContent.indexOf("\"", licenseStartIndex);
                            // Empty quotes put the end index equal to the start, so no pcode is
                            // added.
                            if (licenseEndIndex > licenseStartIndex) {
                                String license = fileContent.substring(licenseStartIndex, licenseEndIndex);
                                License.Key key = License.getKey(license);
                                param.put("server_agent_pcode", key.pcode);
                                Logger.println("A137", "Server agent pcode added from license: " + key.pcode);
                            }
                        } else {
                            // 단순 형식 (license=...)
                            licenseStartIndex = fileContent.indexOf("license=");
                            if (licenseStartIndex >= 0) {
                                licenseStartIndex += 8; // "license=" 다음
                                // The value ends at the next newline or at the end of the file,
                                // and trim removes surrounding whitespace, e.g. "license=XYZ\r\n"
                                // yields XYZ.
                                int licenseEndIndex = fileContent.indexOf("\n", licenseStartIndex);
                                if (licenseEndIndex < 0) {
                                    licenseEndIndex = fileContent.length();
                                }
                                if (licenseEndIndex > licenseStartIndex) {
                                    String license = fileContent.substring(licenseStartIndex, licenseEndIndex).trim();
                                    License.Key key = License.getKey(license);
                                    param.put("server_agent_pcode", key.pcode);
                                    Logger.println("A137", "Server agent pcode added from unquoted license: " + key.pcode);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.println("E138", "Failed to read server agent license: " + e.getMessage());
                    ExceptionUtil.printStackTrace(e);
                }
            }
        }

        param.put("java.name", rmx.getName());
        param.put("java.start", rmx.getStartTime());
        // Scales the millisecond start time by one million, e.g. 1,500 ms becomes 1,500,000,000.
        param.put("infra.createdtime", rmx.getStartTime() * 1000000L);
        copy(sysProp, param, "valvadex.pid");
        copy(sysProp, param, "valvadex.oid");
        copy(sysProp, param, "valvadex.oname");
        copy(sysProp, param, "valvadex.type");

        // The container id goes into both the system property and the pack only when one was
        // found.
        KubeUtil.loadContainerId();
        if (KubeUtil.container_id != null) {
            System.setProperty("valvadex.container", KubeUtil.container_id);
            param.put("valvadex.container", KubeUtil.container_id);
        }

        param.put("valvadex.version", Version.getAgentFullVersion());
        param.put("os.cpuvendor", ValvadexNodeHelper.getInstance().getCpuType());
        param.put("os.memory", ValvadexNodeHelper.getInstance().getOSMemory());
        // A failure reading the core count drops only this key; the rest of the pack is still
        // sent.
        try {
            param.put("os.cpucore", Integer.toString(ValvadexNodeHelper.getInstance().GetCPUNum()));
        } catch(IOException e){
            ExceptionUtil.printStackTrace(e);
        }

        // Cloud details are added before the pack is sent, so they are part of the boot record.
        CloudPlatformHelper.update(param);
        DataPackSender.sendBoot(param);

        ProjectNamespaceHelper.getInstance().send(param);

        // The same pack object that was sent is kept in AgentInfo.info, the class the counter
        // thread adds as its first task.
        AgentInfo.info = param;
        Logger.println("A136", 10, param.toFormatString());
    }

    /**
     * Connects the pod volume helper's listener to cAdvisor container info updates.
     */
    private static void initCadvisor() {
        CAdvisorHelper.getInstance().addContainerInfoListener(PodVolumeHelper.getInstance().getContainerInfoListener());
    }

    /**
     * Copies one system property into the pack under the same key, skipping it when the property
     * is absent.
     */
    private static void copy(Properties sysp, ParamPack map, String key) {
        if (sysp.containsKey(key)) {
            map.put(key, sysp.getProperty(key));
        }
    }
}
