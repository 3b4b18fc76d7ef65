/*
 * Runs a daemon thread that waits on a CollectionSchedule and, when container_log_sink_enabled,
 * walks the pod log folders. It tails each .log file through one LogTail that persists across
 * passes and turns every new line into a kube_container_log TagCountPack. The LogTail's first pass
 * only records file ends, so lines already present at start are never sent. retain then forgets
 * offsets of files gone from disk, and a log that appears later is read from its start.
 */
package valvadex.agent.nodelog.container;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.counter.task.facade.ContainerTagHelper;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.agent.nodelog.LogTail;
import valvadex.agent.util.CollectionSchedule;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.MapValue;
import valvadex.util.DateUtil;

/**
 * While container_log_sink_enabled, each collect_interval sends the new lines of this node's
 * container logs (<prefix>/var/log/pods/<ns>_<pod>_<uid>/<container>/*.log) as TagCountPacks
 * with the container's last tags (ContainerTagHelper), routed like container packs: to the
 * namespace's project when it has one, else to the agent's.
 */
public class ContainerLogSinkManager extends Thread {
    private static ContainerLogSinkManager instance;

    private final LogTail tail = new LogTail();

    /**
     * Synchronized so that the first call creates and starts the only thread.
     */
    public synchronized static ContainerLogSinkManager getInstance() {
        if (instance == null) {
            instance = new ContainerLogSinkManager();
            instance.setName("valvadex-container-log-sink");
            instance.setDaemon(true);
            instance.start();
        }
        return instance;
    }

    ContainerLogSinkManager() {
    }

    @Override
    public void run() {
        Configure conf = Configure.getInstance();
        // collect_interval is passed as a supplier rather than as a fixed value.
        CollectionSchedule schedule = new CollectionSchedule(() -> conf.collect_interval);
        while (true) {
            try {
                // The try covers both the wait and process(). A failing cycle is logged and the
                // loop goes on with the next interval.
                schedule.awaitNext();
                if (conf.container_log_sink_enabled) {
                    process();
                }
            } catch (Throwable t) {
                Logger.println("CONTAINER_LOG_SINK", 10, t);
            }
        }
    }

    void process() throws Exception {
        // listFiles gives null when the folder is missing or unreadable. In that case nothing is
        // sent and retain is skipped.
        File[] podDirs = new File(Configure.getSysPrefix() + "/var/log/pods").listFiles(File::isDirectory);
        Set<String> seen = new HashSet<String>();
        if (podDirs != null) {
            for (File podDir : podDirs) {
                // <ns>_<pod>_<uid>: names and namespaces hold no '_'
                String[] parts = podDir.getName().split("_", 3);
                // Folders with fewer than two '_' cannot be split into namespace, pod and uid, so
                // they are skipped.
                if (parts.length < 3) {
                    continue;
                }
                File[] containerDirs = podDir.listFiles(File::isDirectory);
                for (File containerDir : containerDirs == null ? new File[0] : containerDirs) {
                    File[] logs = containerDir.listFiles((d, n) -> n.endsWith(".log"));
                    for (File log : logs == null ? new File[0] : logs) {
                        // Every log found in this pass is recorded, so retain keeps its offset.
                        seen.add(log.getPath());
                        for (String line : tail.readNewLines(log)) {
                            send(parts[0], parts[1], parts[2], containerDir.getName(), line);
                        }
                    }
                }
            }
            // an unreadable folder keeps the offsets instead of resending every log from its start
            tail.retain(seen);
        }
    }

    private void send(String ns, String pod, String podUid, String container, String line) {
        Configure conf = Configure.getInstance();
        TagCountPack p = new TagCountPack();
        p.category = "kube_container_log";
        p.pcode = SecurityMaster.getInstance().PCODE;
        p.oid = SecurityMaster.getInstance().OID;
        p.onode = conf.ONODE;
        p.time = DateUtil.currentTime();
        // The container's stored tags go in first, so the putTag calls below overwrite any
        // same-named keys with values taken from the folder path.
        MapValue tags = ContainerTagHelper.getInstance().getTags(podUid, container);
        if (tags != null) {
            p.tags.putAll(tags);
        }
        p.putTag("onode", conf.ONODE);
        p.putTag("onodeName", conf.ONODE_NAME);
        p.putTag("namespace", ns);
        p.putTag("podName", pod);
        p.putTag("podUid", podUid);
        p.putTag("containerName", container);
        // CRI log line: <time> <stream> <P|F> <message>
        String[] cri = line.split(" ", 4);
        if (cri.length == 4) {
            p.putTag("stream", cri[1]);
            p.put("message", cri[3]);
        } else {
            p.put("message", line);
        }
        // false when the namespace lost its licence since the check: the agent's project gets it
        if (ProjectNamespaceHelper.getInstance().isNamespaceProject(ns) && ProjectNamespaceHelper.getInstance().send(ns, p)) {
            return;
        }
        // The fallback keeps the agent's own pcode and oid set above.
        DataPackSender.send(p.oid, p.getPackType(), DataOutputX.toBytes(p));
    }
}
