/*
 * Settings holder filled by reflection. reload reads the properties file and copies into each
 * public instance field either the file's value or the value held by the untouched defaults
 * instance. It then derives ONODE_NAME and ONODE, releases any waitForInit callers and, on the
 * first call only, starts this same object as a daemon watcher thread. The watcher polls the
 * file's modification time every 3 seconds; on a change it reloads and then runs the ConfObserver
 * observers. Until reload has run once, fields hold their declared initial values and ONODE_NAME
 * is null.
 */
package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.util.Properties;
import java.util.TreeMap;

import valvadex.lang.conf.ConfObserver;
import valvadex.util.HashUtil;
import valvadex.util.ThreadUtil;

/**
 * Settings from the Java properties file valvadex.conf in valvadex.home, or the file named by
 * -Dvalvadex.config. A public field's name is its key; an absent key keeps the field's default.
 */
public class Configure extends Thread {
	private static Configure instance;
	/**
	 * Never reloaded, so its fields keep their declared initial values; reload copies from it for
	 * absent keys, which means deleting a key from the file restores the default instead of
	 * keeping the last loaded value.
	 */
	private static final Configure defaults = new Configure();

	/**
	 * Creating the instance does not read the file; values from the file appear only after reload.
	 */
	public synchronized static Configure getInstance() {
		if (instance == null) {
			instance = new Configure();
		}
		return instance;
	}

	// collector session
	public String license = "";
	public String valvadex_server_host = "";
	public int valvadex_server_port = 6600;
	public int tcp_so_timeout = 60000;
	public int tcp_connection_timeout = 5000;
	public int cypher_level = 0;
	public int encrypt_level = 1;
	public long time_sync_interval_ms = 30000;
	public int net_send_max_bytes = 5 * 1024 * 1024;
	public int net_send_queue1_size = 512;
	public int net_send_queue2_size = 512;
	public boolean net_send_buffer_enabled = true;
	public int net_send_buffer_minutes = 10;
	public int net_send_buffer_max_mb = 64;
	public int text_reset = 0;
	public volatile boolean shutdown = false;
	public boolean debug = false;

	// node
	public String node_name = "";
	public String host_path_prefix = "";
	public int collect_interval = 5000;
	public int count_interval = 5000;
	public int collect_workload_interval = 5000;
	public boolean tagc_container_enabled = true;
	public boolean isNodePerfGolangMode = false;
	public boolean gpuEnabled = false;
	public boolean get_apm_container_id_using_valvadex = false;
	public boolean collect_conntrack_enabled = false;
	public boolean collect_kube_node_process_metric_enabled = true;
	public String container_excluded_states = "";
	public String kube_label_excludes = "";
	public String namespace_basic = "";
	public int network_edge_ingest_port = 0;
	public String network_edge_ingest_node = "";
	public int micro_agent_port = 0;
	public boolean container_log_sink_enabled = false;
	public String watchlog_files = "";
	public String watchlog_keywords = "";

	// cluster
	public int pod_query_limit = 500;
	public boolean collect_apiserver_metric_by_leader = false;
	public boolean collect_network_policy_enabled = true;
	public boolean collect_control_plane_monitoring_enabled = false;
	public boolean collect_etcd_monitoring_enabled = false;
	public boolean control_plane_debug = false;
	public String control_plane_helper_url = "http://127.0.0.1:8080";

	// server agent
	public boolean valvadex_server_agent_enabled = false;
	public String valvadex_server_agent_pcode = "";
	public String valvadex_server_agent_path = "";

	// derived from node_name on every reload
	public int ONODE;
	public String ONODE_NAME;

	/**
	 * Guards initialized, which waitForInit waits on; lastModified is the file time seen at the
	 * last reload, -1 before any.
	 */
	private final Object initLock = new Object();
	private boolean initialized;
	private long lastModified = -1;

	/**
	 * Daemon, so the watcher thread started by reload never keeps the JVM alive by itself.
	 */
	public Configure() {
		setDaemon(true);
		setName("valvadex-configure");
	}

	public static String getNodeName() {
		return getInstance().ONODE_NAME;
	}

	/**
	 * The folder where the node's root file system is mounted; "" means this machine.
	 */
	public static String getSysPrefix() {
		return getInstance().host_path_prefix;
	}

	public String getValvadexServerHost() {
		return valvadex_server_host;
	}

	private File getConfFile() {
		// -Dvalvadex.config wins; otherwise valvadex.home (default ".") plus valvadex.conf, for
		// example /opt/v/valvadex.conf when valvadex.home is /opt/v.
		String path = System.getProperty("valvadex.config");
		if (path == null) {
			path = System.getProperty("valvadex.home", ".") + File.separator + "valvadex.conf";
		}
		return new File(path);
	}

	/**
	 * Loads the file; starts the watcher, which reloads when the file changes and then runs the
	 * ConfObserver observers.
	 */
	public synchronized void reload() {
		File file = getConfFile();
		// Taken before reading, so a write that lands during the read leaves a newer time on disk
		// and the watcher reloads again. A missing file reports 0, so creating it later also
		// triggers a reload.
		lastModified = file.lastModified();
		Properties p = new Properties();
		// An unreadable or missing file leaves p empty, and every field falls back to its default.
		if (file.canRead()) {
			try (InputStream in = new FileInputStream(file)) {
				p.load(in);
			} catch (Exception e) {
				Logger.println("Configure", e);
			}
		}
		// getFields also returns Thread's public static priority constants; the static check skips
		// them, and the two derived fields are set below.
		for (Field f : Configure.class.getFields()) {
			if (Modifier.isStatic(f.getModifiers()) || f.getName().equals("ONODE") || f.getName().equals("ONODE_NAME")) {
				continue;
			}
			try {
				String v = p.getProperty(f.getName());
				// The text is trimmed and then parsed by field type; for example "tcp_so_timeout=
				// 30000 " gives 30000.
				f.set(this, v == null ? f.get(defaults) : parse(f.getType(), v.trim()));
			} catch (Exception e) {
				// A value that fails to parse leaves the field at its previous value, not at the
				// default.
				Logger.println("Configure", "bad value " + f.getName() + "=" + p.getProperty(f.getName()));
			}
		}
		// Only the local copy that is logged gets masked; the license field already holds the real
		// text.
		if (p.containsKey("license")) {
			p.setProperty("license", "****");
		}
		// The TreeMap sorts the keys, so the logged settings appear in name order.
		Logger.println("Configure", "settings " + file.getAbsolutePath() + " " + new TreeMap<Object, Object>(p));
		// Falls back to the NODE_NAME environment variable, then the host name, then "localhost".
		ONODE_NAME = node_name.isEmpty() ? defaultNodeName() : node_name;
		ONODE = HashUtil.hash(ONODE_NAME);
		synchronized (initLock) {
			initialized = true;
			initLock.notifyAll();
		}
		// reload also runs on this thread from run, where the state is no longer NEW; starting a
		// Thread twice throws IllegalThreadStateException.
		if (getState() == State.NEW) {
			start();
		}
	}

	/**
	 * Boolean.parseBoolean gives false for any text other than "true" in any case, so a misspelt
	 * value turns a switch off without an error; a bad number throws NumberFormatException, which
	 * reload logs.
	 */
	private static Object parse(Class<?> type, String v) {
		if (type == int.class)
			return Integer.parseInt(v);
		if (type == long.class)
			return Long.parseLong(v);
		if (type == boolean.class)
			return Boolean.parseBoolean(v);
		return v;
	}

	private static String defaultNodeName() {
		String env = System.getenv("NODE_NAME");
		if (env != null && !env.isEmpty()) {
			return env;
		}
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return "localhost";
		}
	}

	/**
	 * Blocks until the first reload completes; an interrupt ends the wait early, even before
	 * initialization.
	 */
	public void waitForInit() {
		synchronized (initLock) {
			while (!initialized) {
				try {
					initLock.wait();
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	@Override
	public void run() {
		while (true) {
			ThreadUtil.sleep(3000);
			// Any difference triggers a reload, including an older time or 0 after the file is
			// deleted.
			if (getConfFile().lastModified() != lastModified) {
				reload();
				// Observers run after reload, so they read the new values.
				ConfObserver.run();
			}
		}
	}

	/**
	 * A null result drops the label; keys listed in kube_label_excludes are dropped.
	 */
	public String getTransformedKubeLabelKey(String key) {
		return key == null || contains(kube_label_excludes, key) ? null : key;
	}

	/**
	 * container_excluded_states lists the state letters to drop, for example "e" for exited.
	 */
	public boolean isExcludedState(int state) {
		// indexOf(int) matches a character code, so a state such as 'e' is excluded when that
		// letter appears anywhere in the setting; an empty setting excludes nothing.
		return container_excluded_states.indexOf(state) >= 0;
	}

	public boolean isNamespaceBasic(String ns) {
		return ns != null && contains(namespace_basic, ns);
	}

	/**
	 * Entries are trimmed, so "a, b" matches "b". An empty list splits into one empty entry, so
	 * only an empty value matches.
	 */
	private static boolean contains(String commaList, String value) {
		for (String s : commaList.split(",")) {
			if (s.trim().equals(value)) {
				return true;
			}
		}
		return false;
	}
}
