package valvadex.agent.util;

import valvadex.agent.conf.ConfLog;
import valvadex.util.AnsiPrint;
import valvadex.util.DateTimeHelper;
import valvadex.util.DateUtil;

public class LogFormat {
	protected static final String VALVADEX_AGENT_LOGGER = "valvadex.agent.Logger";
	protected static final StackTraceElement EMPTY_STACK_ELEMENT = new StackTraceElement("", "", "", 0);
	public static DateTimeHelper dateHelper = DateUtil.helper;

	/**
	 * Returns the frame just below the first valvadex.agent.Logger frame, which is the code that
	 * called the logger. Stopping at length - 1 keeps i + 1 in range. If no such frame exists, the
	 * shared empty sentinel is returned.
	 */
	static StackTraceElement extract(Throwable t) {
		StackTraceElement[] se = t.getStackTrace();
		int max = se.length - 1;
		for (int i = 0; i < max; i++) {
			if (VALVADEX_AGENT_LOGGER.equals(se[i].getClassName())) {
				return se[i + 1];
			}
		}
		return EMPTY_STACK_ELEMENT;
	}

	private static String getCaller() {
		Throwable t = new Throwable();
		StackTraceElement se = extract(t);
		// Compared by identity against the sentinel.
		if (se == EMPTY_STACK_ELEMENT) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		sb.append(lastWord(se.getClassName(), '.'));
		sb.append('.').append(se.getMethodName());
		sb.append('(').append(se.getLineNumber()).append(')');

		return sb.toString();
	}

	/**
	 * Returns the text after the last '.', so "valvadex.agent.util.LogFormat" gives "LogFormat". A
	 * string with no dot, or with a dot only at index 0, is returned whole.
	 */
	private static char[] lastWord(String s, char c) {
		int x = s.lastIndexOf('.');
		if (x > 0) {
			x++;
			char[] out = new char[s.length() - x];
			s.getChars(x, s.length(), out, 0);
			return out;
		} else {
			return s.toCharArray();
		}
	}

	public static void main(String[] args) {
		String nm = LogFormat.class.getName();
		char[] o = lastWord(nm, '.');
		StringBuilder b = new StringBuilder();
		b.append(o);

		System.out.println("[" + b + "]");
	}

	/**
	 * Produces "<datetime> [oname][thread][caller] (id) message". Each bracket appears only when
	 * its ConfLog flag is set. Only the caller bracket adds a trailing space.
	 */
	public static String build(String oname, String id, String message) {
		StringBuilder sb = new StringBuilder(151);
		sb.append(dateHelper.datetime(System.currentTimeMillis())).append(" ");
		if (ConfLog.log_oname_enabled)
			sb.append("[").append(oname).append("]");
		if (ConfLog.log_thread_enabled)
			sb.append("[").append(AnsiPrint.green(Thread.currentThread().getName())).append("]");
		if (ConfLog.log_caller_enabled)
			sb.append("[").append(AnsiPrint.yellow(getCaller())).append("] ");
		sb.append("(").append(id).append(") ").append(message);
		return sb.toString();
	}

	public static String build(String oname, String message) {
		StringBuilder sb = new StringBuilder(51);
		sb.append(dateHelper.datetime(System.currentTimeMillis())).append(" ");
		if (ConfLog.log_oname_enabled)
			sb.append("[").append(oname).append("]");
		if (ConfLog.log_thread_enabled)
			sb.append("[").append(AnsiPrint.green(Thread.currentThread().getName())).append("]");
		if (ConfLog.log_caller_enabled)
			sb.append("[").append(AnsiPrint.yellow(getCaller())).append("] ");
		sb.append(message);
		return sb.toString();
	}
}
