package valvadex.agent.conf;

/**
 * Switches for the optional brackets of every log line (see LogFormat.build).
 */
public class ConfLog {
	public static boolean log_oname_enabled = false;
	public static boolean log_thread_enabled = false;
	public static boolean log_caller_enabled = false;
}
