package valvadex.agent.gpu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.util.CollectionSchedule;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.DateUtil;

/**
 * Each collect_interval runs the GPU query tool and sends one TagCountPack per GPU it lists.
 */
public class GPUPerfManager extends Thread {
    private static GPUPerfManager instance;

    // The query order; the first three become tags, the rest float fields.
    static final String[] QUERY = { "index", "uuid", "name", "utilization.gpu", "utilization.memory",
            "memory.total", "memory.used", "temperature.gpu", "power.draw" };
    static final String[] KEYS = { "gpuIndex", "gpuUuid", "gpuName", "gpu_util", "gpu_mem_util",
            "gpu_mem_total", "gpu_mem_used", "gpu_temp", "gpu_power" };

    public synchronized static GPUPerfManager getInstance() {
        if (instance == null) {
            instance = new GPUPerfManager();
            instance.setName("valvadex-gpu-perf");
            instance.setDaemon(true);
            instance.start();
        }
        return instance;
    }

    private GPUPerfManager() {
    }

    @Override
    public void run() {
        Configure conf = Configure.getInstance();
        CollectionSchedule schedule = new CollectionSchedule(() -> conf.collect_interval);
        while (true) {
            try {
                schedule.awaitNext();
                for (TagCountPack p : parse(query())) {
                    DataPackSender.send(p.oid, p.getPackType(), DataOutputX.toBytes(p));
                }
            } catch (Throwable t) {
                Logger.println("GPU_PERF", 60, t);
            }
        }
    }

    private static List<String> query() throws Exception {
        // output goes to a file so a hung tool cannot block the read; it is read after the bounded wait
        File out = File.createTempFile("valvadex-gpu", ".csv");
        try {
            Process proc = new ProcessBuilder("nvidia-smi", "--query-gpu=" + String.join(",", QUERY),
                    "--format=csv,noheader,nounits").redirectErrorStream(true).redirectOutput(out).start();
            if (!proc.waitFor(10, TimeUnit.SECONDS)) {
                proc.destroyForcibly();
                throw new IllegalStateException("nvidia-smi timed out");
            }
            List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
            if (proc.exitValue() != 0) {
                throw new IllegalStateException("nvidia-smi failed: " + String.join(" ", lines));
            }
            return lines;
        } finally {
            out.delete();
        }
    }

    /**
     * One pack per CSV line in QUERY order. A value that is not a number ("[N/A]") is left out.
     */
    static List<TagCountPack> parse(List<String> lines) {
        Configure conf = Configure.getInstance();
        List<TagCountPack> packs = new ArrayList<TagCountPack>();
        for (String line : lines) {
            String[] v = line.split(",");
            if (v.length != QUERY.length) {
                continue;
            }
            TagCountPack p = new TagCountPack();
            p.category = "kube_gpu";
            p.pcode = SecurityMaster.getInstance().PCODE;
            p.oid = SecurityMaster.getInstance().OID;
            p.onode = conf.ONODE;
            p.time = DateUtil.currentTime();
            p.putTag("onode", conf.ONODE);
            p.putTag("onodeName", conf.ONODE_NAME);
            for (int i = 0; i < 3; i++) {
                p.putTag(KEYS[i], v[i].trim());
            }
            for (int i = 3; i < v.length; i++) {
                try {
                    p.put(KEYS[i], Float.parseFloat(v[i].trim()));
                } catch (NumberFormatException e) {
                    // unsupported on this device
                }
            }
            packs.add(p);
        }
        return packs;
    }
}
