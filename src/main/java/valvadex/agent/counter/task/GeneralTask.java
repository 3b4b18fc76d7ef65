package valvadex.agent.counter.task;

import java.util.function.IntSupplier;
import java.util.function.LongSupplier;

import valvadex.lang.pack.AbstractPack;

/**
 * Runs its processer at most once per interval boundary (timestamp - timestamp % interval). The
 * manager polls far more often than any interval, so every other call returns null.
 */
public class GeneralTask {
	private final IGeneralProcesser processer;
	private final LongSupplier interval;
	private long lastBoundary = -1;

	/**
	 * The interval is read again on every call, so a changed setting applies without a restart.
	 */
	public GeneralTask(IGeneralProcesser processer, IntSupplier interval) {
		this.processer = processer;
		this.interval = () -> interval.getAsInt();
	}

	public GeneralTask(IGeneralProcesser processer, long fixedMillis) {
		this.processer = processer;
		this.interval = () -> fixedMillis;
	}

	public AbstractPack process(long timestamp) throws Exception {
		long boundary = timestamp - timestamp % interval.getAsLong();
		if (boundary == lastBoundary) {
			return null;
		}
		lastBoundary = boundary;
		return processer.process(timestamp);
	}
}
