/*
 * Base for periodic sender threads: once the configuration has initialized, run builds packs with
 * initializePacks and hands them to send at each collection boundary, skipping a round whenever
 * isActiveConfig returns false.
 */
package valvadex.agent.sender.tagcount;

import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.util.CollectionSchedule;
import valvadex.lang.pack.TagCountPack;

public abstract class TagCountSender extends Thread {
    protected final Configure conf = Configure.getInstance();

    protected TagCountSender() {
    }

    public boolean isActiveConfig() {
        return true;
    }

    public abstract void send(List<TagCountPack> packs);

    public abstract List<TagCountPack> initializePacks();

    public int getInterval() {
        return conf.collect_interval;
    }

    public void run() {
        conf.waitForInit();
        final CollectionSchedule schedule =
                new CollectionSchedule(this::getInterval);
        // Loops forever; an exception from either step is logged and the next boundary is still
        // awaited, and getInterval is re-read at every wait.
        while (true) {
            schedule.awaitNext();

            if (isActiveConfig()) {
                try {
                    List<TagCountPack> tagCountPacks = initializePacks();
                    send(tagCountPacks);
                } catch (Exception e) {
                    Logger.println(getClass(), e);
                }
            }
        }
    }


}
