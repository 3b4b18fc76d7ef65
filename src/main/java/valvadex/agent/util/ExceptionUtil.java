package valvadex.agent.util;

import valvadex.agent.Configure;
import valvadex.agent.Logger;

public class ExceptionUtil {
	/**
	 * Logs the error under its class name, at most once per 10 seconds per class.
	 */
	public static void printStackTrace(Throwable t) {
		Logger.println(t.getClass().getSimpleName(), 10, t);
	}

	/**
	 * An expected error: logged only in debug mode.
	 */
	public static void ignore(Throwable t) {
		if (Configure.getInstance().debug) {
			Logger.println(t.getClass().getSimpleName(), 10, t);
		}
	}
}
