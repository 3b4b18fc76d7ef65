/*
 * Starts emptyDir collection for the given timestamp as a background task and returns at once,
 * with no pack.
 */
package valvadex.agent.counter.task;

import java.io.IOException;

import valvadex.agent.Logger;
import valvadex.agent.counter.task.facade.PodEmptyDirHelper;
import valvadex.agent.util.SimpleThreadUtil;
import valvadex.lang.pack.AbstractPack;

public class PodEmptyDirInfo implements IGeneralProcesser {

	public PodEmptyDirInfo() {
	}

	@Override
	public AbstractPack process( final long timestamp) throws IOException {
		SimpleThreadUtil.runAsync(new Runnable() {
			@Override
			public void run() {
				// Any failure is logged here and never reaches the caller, which has already
				// received null.
				try {
					PodEmptyDirHelper.getInstance().collect(timestamp);
				} catch (Throwable t) {
					Logger.println("PEDI001", 30, t);
				}
			}
		});
		return null;
	}
}
