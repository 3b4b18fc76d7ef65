/*
 * Every message is written as one line to standard output through LogFormat.build, which receives
 * the current oname. The throttled overloads share one map of the last print time per id.
 * Throwables are written with toString, plus stack frames only while the debug setting is on.
 */
package valvadex.agent;

import java.util.concurrent.ConcurrentHashMap;

import valvadex.agent.util.LogFormat;
import valvadex.util.AnsiPrint;

/**
 * Agent log on standard output. Every public method calls LogFormat.build itself, so the caller
 * bracket names the code that logged. In println(id, n, ...), n is the least number of seconds
 * between two prints under one id.
 */
public class Logger {
	/**
	 * Id to the time in milliseconds of its last printed line; it gains one entry for each
	 * distinct id used with a throttle.
	 */
	private static final ConcurrentHashMap<String, Long> lastPrint = new ConcurrentHashMap<String, Long>();

	/**
	 * Read on every call, so lines show the oname only once SecurityMaster.decideAgentOnameOid has
	 * set the property; until then it is "".
	 */
	private static String oname() {
		return System.getProperty("valvadex.oname", "");
	}

	/**
	 * With seconds 10 and a last print at 1000 ms, calls before 11000 ms return false. Only a call
	 * that prints updates the time, so suppressed calls do not extend the window.
	 */
	private static boolean due(String id, int seconds) {
		long now = System.currentTimeMillis();
		Long last = lastPrint.get(id);
		if (last != null && now < last + seconds * 1000L) {
			return false;
		}
		lastPrint.put(id, now);
		return true;
	}

	private static String text(Throwable t) {
		StringBuilder sb = new StringBuilder(String.valueOf(t));
		// The setting is read on every call, so a reload that turns on debug adds stack frames
		// without a restart.
		if (Configure.getInstance().debug) {
			for (StackTraceElement e : t.getStackTrace()) {
				sb.append("\n\tat ").append(e);
			}
		}
		return sb.toString();
	}

	public static void println(String message) {
		System.out.println(LogFormat.build(oname(), message));
	}

	public static void println(String id, String message) {
		System.out.println(LogFormat.build(oname(), id, message));
	}

	public static void println(String id, String message, Throwable t) {
		System.out.println(LogFormat.build(oname(), id, message + " " + text(t)));
	}

	public static void println(String id, Throwable t) {
		System.out.println(LogFormat.build(oname(), id, text(t)));
	}

	public static void println(String id, int seconds, String message) {
		if (due(id, seconds))
			System.out.println(LogFormat.build(oname(), id, message));
	}

	public static void println(String id, int seconds, String message, Throwable t) {
		if (due(id, seconds))
			System.out.println(LogFormat.build(oname(), id, message + " " + text(t)));
	}

	public static void println(String id, int seconds, Throwable t) {
		if (due(id, seconds))
			System.out.println(LogFormat.build(oname(), id, text(t)));
	}

	/**
	 * Uses the class's full name as the id.
	 */
	public static void println(Class<?> c, Throwable t) {
		System.out.println(LogFormat.build(oname(), c.getName(), text(t)));
	}

	public static void info(String id, String message) {
		System.out.println(LogFormat.build(oname(), id, message));
	}

	public static void green(String id, String message) {
		System.out.println(LogFormat.build(oname(), id, AnsiPrint.green(message)));
	}
}
