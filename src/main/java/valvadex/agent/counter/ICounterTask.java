package valvadex.agent.counter;

import valvadex.lang.pack.KubeNodePack;

/**
 * One step of the node counter cycle. The tasks fill one shared pack in turn; CounterExecutingManager
 * logs a failing task and still runs the others.
 */
public interface ICounterTask {
    void process(KubeNodePack pack) throws Exception;
}
