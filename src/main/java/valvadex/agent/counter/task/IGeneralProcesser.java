package valvadex.agent.counter.task;

import java.io.IOException;

import valvadex.lang.pack.AbstractPack;

/**
 * One server task. Returns the pack to send, or null when there is nothing to send.
 */
public interface IGeneralProcesser {
	AbstractPack process(long timestamp) throws IOException;
}
