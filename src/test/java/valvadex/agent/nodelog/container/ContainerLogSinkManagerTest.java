/*
 * Points host_path_prefix at a temp directory holding a pod log under var/log/pods, registers tags
 * for container c1 of pod uid 5e1f, and calls ContainerLogSinkManager.process several times. The
 * test checks which log lines become kube_container_log packs. Content present at the first pass
 * is skipped, each complete line is sent once with its stream and the container's tags, a P line
 * waits for its newline, and a file that appears later is read from its start.
 */
package valvadex.agent.nodelog.container;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvadex.agent.Configure;
import valvadex.agent.counter.task.facade.ContainerTagHelper;
import valvadex.agent.net.QueuedPacks;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.MapValue;

class ContainerLogSinkManagerTest {
    private final Configure conf = Configure.getInstance();
    private final String prefix = conf.host_path_prefix;

    @AfterEach
    void restore() {
        conf.host_path_prefix = prefix;
    }

    private static List<TagCountPack> sent() {
        List<TagCountPack> logs = new ArrayList<TagCountPack>();
        // Empties the whole queue, so each call sees only packs queued since the last drain; packs
        // of other categories are discarded.
        for (AbstractPack p : QueuedPacks.drain(0)) {
            if (p instanceof TagCountPack && "kube_container_log".equals(((TagCountPack) p).category)) {
                logs.add((TagCountPack) p);
            }
        }
        return logs;
    }

    @Test
    void newCompleteLinesAreSentOnceWithTheContainersTags(@TempDir Path root) throws Exception {
        conf.host_path_prefix = root.toString();
        // The directory names follow <namespace>_<pod>_<uid>/<container>, and the asserts expect
        // namespace shop, podName web-1 and podUid 5e1f from this path.
        Path log = root.resolve("var/log/pods/shop_web-1_5e1f/app/0.log");
        Files.createDirectories(log.getParent());
        // Each line holds a timestamp, a stream, an F or P flag and the message; F marks a
        // complete line and P a partial one.
        Files.writeString(log, "2024-05-01T10:00:00.000Z stdout F before start\n");
        MapValue tags = new MapValue();
        tags.put("podUid", "5e1f");
        tags.put("name", "app");
        tags.put("image", "shop/web:2");
        ContainerTagHelper.getInstance().onContainerTag("c1", tags);
        ContainerLogSinkManager sink = new ContainerLogSinkManager();
        // Drops packs queued before this point, such as those from other tests, so later counts
        // start from zero.
        QueuedPacks.drain(0);

        sink.process(); // first sight starts at the end
        assertEquals(0, sent().size());

        // Appends one complete stderr line and one P line with no newline yet.
        Files.writeString(log, "2024-05-01T10:00:01.000Z stderr F disk full\n2024-05-01T10:00:02.000Z stdout P half",
                StandardOpenOption.APPEND);
        sink.process();
        // The second pass has no new data, so exactly one pack after both passes shows nothing is
        // sent twice.
        sink.process();
        List<TagCountPack> logs = sent();
        assertEquals(1, logs.size());
        TagCountPack p = logs.get(0);
        assertEquals("disk full", p.fields.getText("message"));
        assertEquals("stderr", p.getTagString("stream"));
        assertEquals("shop", p.getTagString("namespace"));
        assertEquals("web-1", p.getTagString("podName"));
        assertEquals("5e1f", p.getTagString("podUid"));
        assertEquals("app", p.getTagString("containerName"));
        assertEquals("shop/web:2", p.getTagString("image"));

        // the partial line goes out once its newline arrives
        Files.writeString(log, " done\n", StandardOpenOption.APPEND);
        sink.process();
        // Appending " done\n" completes the held line, so it goes out as the single message "half
        // done".
        assertEquals("half done", sent().get(0).fields.getText("message"));

        // a log that appears after the first pass is read from its start
        Path next = log.resolveSibling("1.log");
        Files.writeString(next, "2024-05-01T10:00:03.000Z stdout F restarted\n");
        sink.process();
        assertEquals("restarted", sent().get(0).fields.getText("message"));
    }
}
