/*
 * Runs a daemon thread that, each collect_interval, reads watchlog_files and watchlog_keywords
 * from Configure again. It tails each listed regular file with one LogTail and raises a WATCH_LOG
 * alert through ExceptionAlert for each new line that contains a keyword. Files present at the
 * first pass start at their end, so their existing content raises nothing.
 */
package valvadex.agent.nodelog.watchlog;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.exception.ExceptionAlert;
import valvadex.agent.nodelog.LogTail;
import valvadex.agent.util.CollectionSchedule;

/**
 * Each collect_interval reads the new lines of the node files in watchlog_files (comma list, under
 * the host path prefix); a line holding a word of watchlog_keywords (comma list) raises one alert.
 */
public class WatchLogManager extends Thread {
    private static WatchLogManager instance;

    private final LogTail tail = new LogTail();

    public synchronized static WatchLogManager getInstance() {
        if (instance == null) {
            instance = new WatchLogManager();
            instance.setName("valvadex-watch-log");
            instance.setDaemon(true);
            instance.start();
        }
        return instance;
    }

    WatchLogManager() {
    }

    @Override
    public void run() {
        Configure conf = Configure.getInstance();
        CollectionSchedule schedule = new CollectionSchedule(() -> conf.collect_interval);
        while (true) {
            try {
                schedule.awaitNext();
                process();
            } catch (Throwable t) {
                Logger.println("WATCH_LOG", 10, t);
            }
        }
    }

    void process() throws Exception {
        Configure conf = Configure.getInstance();
        // Read on every pass, so a change to either list applies at the next interval.
        String[] keywords = split(conf.watchlog_keywords);
        Set<String> seen = new HashSet<String>();
        for (String name : split(conf.watchlog_files)) {
            File file = new File(Configure.getSysPrefix() + name);
            // A missing or non-regular file stays out of seen, so retain drops its offset. If it
            // comes back, it is read from its start.
            if (!file.isFile()) {
                continue;
            }
            seen.add(file.getPath());
            for (String line : tail.readNewLines(file)) {
                for (String keyword : keywords) {
                    // The break limits each line to one alert, naming the first matching keyword
                    // in list order. The empty entries that "a,,b" produces are skipped.
                    if (!keyword.isEmpty() && line.contains(keyword)) {
                        ExceptionAlert.getInstance().alert("WATCH_LOG", name + " [" + keyword + "] " + line);
                        break;
                    }
                }
            }
        }
        tail.retain(seen);
    }

    private static String[] split(String list) {
        // " err , panic " trims to "err , panic" and splits to ["err", "panic"]. Null or blank
        // input gives no entries.
        return list == null || list.trim().isEmpty() ? new String[0] : list.trim().split("\\s*,\\s*");
    }
}
