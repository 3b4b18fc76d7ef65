package valvadex.exec;

import valvadex.agent.Logger;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

/**
 * A thread that calls process() on every interval boundary of DateUtil.currentTime(), forever.
 * Anything process() throws is logged and the loop goes on.
 */
public abstract class SingletonLoop extends Thread {
    private long interval = 1000;

    public void setInterval(long ms) {
        this.interval = ms;
    }

    protected abstract void process() throws Exception;

    @Override
    public void run() {
        while (true) {
            try {
                process();
            } catch (Throwable t) {
                Logger.println(getName(), 10, t);
            }
            // Sleeping to the next boundary keeps one tick per interval even when process() is slow.
            long step = interval;
            ThreadUtil.sleep(step - Math.floorMod(DateUtil.currentTime(), step));
        }
    }
}
