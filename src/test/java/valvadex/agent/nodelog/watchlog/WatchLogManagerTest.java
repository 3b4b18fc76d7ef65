/*
 * Sets watchlog_files and watchlog_keywords, with paths taken under a temp host prefix, and checks
 * that WatchLogManager raises exactly one WATCH_LOG EventPack for a new line containing keywords.
 * The line written before the manager was built is not reported, and the missing file and a pass
 * with no new data add nothing. All three settings are restored after the test.
 */
package valvadex.agent.nodelog.watchlog;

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
import valvadex.agent.net.QueuedPacks;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.EventPack;

class WatchLogManagerTest {
    private final Configure conf = Configure.getInstance();
    private final String prefix = conf.host_path_prefix;
    private final String files = conf.watchlog_files;
    private final String keywords = conf.watchlog_keywords;

    @AfterEach
    void restore() {
        conf.host_path_prefix = prefix;
        conf.watchlog_files = files;
        conf.watchlog_keywords = keywords;
    }

    @Test
    void aNewLineWithAKeywordRaisesOneEvent(@TempDir Path root) throws Exception {
        conf.host_path_prefix = root.toString();
        // Both lists are comma-separated with spaces after the commas; absent.log does not exist,
        // and the watch must still report on kern.log.
        conf.watchlog_files = "/var/log/kern.log, /var/log/absent.log";
        conf.watchlog_keywords = "panic, OOM";
        Path log = root.resolve("var/log/kern.log");
        Files.createDirectories(log.getParent());
        Files.writeString(log, "old panic before the agent\n");
        WatchLogManager watch = new WatchLogManager();
        QueuedPacks.drain(0);

        watch.process();
        // "all fine" has no keyword; the second line holds both panic and OOM, yet it must give
        // only one event.
        Files.writeString(log, "all fine\nkernel panic: OOM killer\n", StandardOpenOption.APPEND);
        watch.process();
        watch.process();

        List<EventPack> events = new ArrayList<EventPack>();
        // drain(0) takes everything queued since the drain at construction, and only WATCH_LOG
        // events are counted.
        for (AbstractPack p : QueuedPacks.drain(0)) {
            if (p instanceof EventPack && "WATCH_LOG".equals(((EventPack) p).title)) {
                events.add((EventPack) p);
            }
        }
        assertEquals(1, events.size());
        assertTrue(events.get(0).message.contains("kernel panic: OOM killer"));
    }
}
