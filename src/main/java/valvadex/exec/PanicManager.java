package valvadex.exec;

import java.util.HashMap;

import valvadex.agent.Logger;
import valvadex.lang.H2;

/**
 * Keeps one tracker per component name. A tracker is told each event with whether it was ok,
 * remembers the last one and logs only when the state changes (the first event included).
 */
public class PanicManager {
    private static PanicManager instance;

    public synchronized static PanicManager getInstance() {
        if (instance == null) {
            instance = new PanicManager();
        }
        return instance;
    }

    private final HashMap<String, H2<String, Boolean>> trackers = new HashMap<>();

    public synchronized H2<String, Boolean> getTracker(final String name) {
        H2<String, Boolean> t = trackers.get(name);
        if (t == null) {
            t = new H2<String, Boolean>() {
                String lastEvent;
                Boolean lastOk;

                @Override
                public synchronized void process(String event, Boolean ok) {
                    if (!ok.equals(lastOk)) {
                        Logger.println(name, (ok ? "OK: " : "PANIC: ") + event
                                + (lastEvent == null ? "" : " (was: " + lastEvent + ")"));
                    }
                    lastEvent = event;
                    lastOk = ok;
                }
            };
            trackers.put(name, t);
        }
        return t;
    }
}
