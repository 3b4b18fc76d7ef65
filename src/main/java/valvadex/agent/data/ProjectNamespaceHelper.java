/*
 * Routes packs and text records to other projects, found by looking up each Kubernetes namespace's
 * license in ConfbaseClient's ns2licenseMap. A license is turned once into a cached pcode and
 * access-key hash, and these key every flag-4 send. A single daemon worker thread drains a shared
 * text queue into TextPacks of up to 100 records. It fans each pack out to every namespace
 * registered through addNamespace within the upload limit. HashedData tables deduplicate texts by
 * hash before they reach that queue, and ClonePackReSender throttles the repeated new-namespace
 * announcements.
 */
package valvadex.agent.data;

import java.util.Enumeration;
import java.util.function.Supplier;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.confbase.ConfbaseClient;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.License;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.TextPack;
import valvadex.lang.value.Value;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.IntLinkedSet;
import valvadex.util.LongKeyLinkedMap;
import valvadex.util.RequestQueue;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;

public class ProjectNamespaceHelper extends Thread {
	/**
	 * This is declared above the HashedData constants because static initializers run in textual
	 * order, and each HashedData constructor puts itself into this map.
	 */
	private static IntKeyLinkedMap<HashedData> hashedDataTable = new IntKeyLinkedMap<HashedData>();

	public static class HashedData {
		/**
		 * The table's type byte is attached to every text record queued through it.
		 */
		private byte type;
		private final IntLinkedSet sent;

		/**
		 * The set of sent hashes is bounded by max, and the new table registers itself under its
		 * type.
		 */
		public HashedData(byte type, int max) {
			this.type = type;
			this.sent = new IntLinkedSet().setMax(max);
			ProjectNamespaceHelper.hashedDataTable.put(type, this);
		}

		public void add(int hash, String text) {
			// A hash is queued only when it is not already in the sent set. Calling add twice with
			// the same hash queues one record. The first add also starts the worker thread through
			// getInstance.
			if (sent.contains(hash) == false) {
				sent.put(hash);
				ProjectNamespaceHelper.getInstance().addTextReq(type, hash, text);
			}
		}

		public void add(int hash, StackTraceElement text) {
			if (sent.contains(hash) == false) {
				sent.put(hash);
				ProjectNamespaceHelper.getInstance().addTextReq(type, hash, text.toString());
			}
		}

		public void add(int hash, int cipher, byte[] a, byte[] b) {
			if (sent.contains(hash) == false) {
				sent.put(hash);
				ProjectNamespaceHelper.getInstance().addTextReq(type, hash, cipher, a, b);
			}
		}
	}

    /**
     * Types 60, 62 and 64 remember up to 1000, 1000 and 500 hashes respectively.
     */
    public static HashedData CONTAINER_ID = new HashedData((byte) 60, 1000);
    public static HashedData CONTAINER_IMAGE = new HashedData((byte) 62, 1000);
    public static HashedData CONTAINER_COMMAND = new HashedData((byte) 64, 500);
	
	/**
	 * The shared buffer between the add methods and the run loop, created with capacity 100.
	 */
	private RequestQueue<TextPack.TextRec> textQueue = new RequestQueue<TextPack.TextRec>(100);

	public void addTextReq(byte type, int hash, String text) {
		textQueue.put(new TextPack.TextRec(type, hash, text));
	}

	public void addTextReq(byte type, int hash, int cipher, byte[] a, byte[] b) {
		textQueue.put(new TextPack.TextRec(type, hash, new TextPack.SqlParam(cipher, a, b)));
	}

	public static int send(byte type, String text) {
		// Hands the text to DataTextAgent rather than to this class's queue, and returns the hash
		// so callers can refer to it.
		int hash = HashUtil.hash(text);
		DataTextAgent.getInstance().add(type, hash, text);
		return hash;
	}
	
	public static StringKeyLinkedMap<Runnable> resets = new StringKeyLinkedMap<Runnable>().setMax(20);

	private static ProjectNamespaceHelper worker;

	/**
	 * Synchronized so that only one worker is created. It is a daemon, so it does not keep the JVM
	 * alive.
	 */
	public synchronized static ProjectNamespaceHelper getInstance() {
		if (worker == null) {
			worker = new ProjectNamespaceHelper();
			worker.setDaemon(true);
			worker.start();
		}
		return worker;
	}

	private ProjectNamespaceHelper() {
	}

	static class Pinfo {
		long pcode;
		long accessKeyHash;
	}

	/**
	 * intern fills this cache through the create override, so each license string is parsed and
	 * hashed only once.
	 */
	private StringKeyLinkedMap<Pinfo> pinfoCache = new StringKeyLinkedMap<Pinfo>() {
		@Override
		protected Pinfo create(String license) {
			License.Key key = License.getKey(license);

			Pinfo pinfo = new Pinfo();
			pinfo.pcode = key.pcode;
			pinfo.accessKeyHash = HashUtil.accessKeyHash64(license);

			return pinfo;
		}
	};

	/**
	 * Maps a namespace to the time it was last passed to addNamespace, for use by
	 * send(AbstractPack).
	 */
	private StringKeyLinkedMap<Long> namespaceLookup = new StringKeyLinkedMap<Long>();

	public void send(String ns, byte[] bytes) {
		Pinfo pinfo = getLicense(ns);
		if (pinfo != null) {
			// Raw bytes go out with packType 0 under the namespace's project. A namespace with no
			// license sends nothing.
			TcpRequestMgr.getInstance().add((byte) 4, true, pinfo.pcode, (short) 0, bytes, pinfo.accessKeyHash);
		}
	}

    static SecurityMaster secuMaster = SecurityMaster.getInstance();

    /**
     * With now - lastupdated checked against this, a namespace added at time T receives fanned-out
     * packs only while now < T + 3600000.
     */
    private static final long NODE_PERF_UPLOAD_LIMIT = 3600000L;
    private static final int MAX_TEXT_RECORDS = 100;

	private StringKeyLinkedMap<ClonePackReSender> onNewNamespaceLookup;

	private Pinfo getLicense(String ns) {
		// Returns null when the namespace has no license entry, and every caller treats that as
		// "not a namespace project".
		String license = ConfbaseClient.getInstance().ns2licenseMap.getText(ns);
		if (license != null) {
			return pinfoCache.intern(license);
		}
		return null;
	}

	public boolean send(String ns, AbstractPack pack) {
		Pinfo pinfo = getLicense(ns);
		if (pinfo != null) {
			return RouteQueue.send(
					pack,
					pinfo.pcode,
					pinfo.accessKeyHash,
					TcpRequestMgr::getInstance
			);
		}
		return false;
	}

	static final class RouteQueue {
		static boolean send(
				AbstractPack pack,
				long project,
				long licenseHash,
				Supplier<TcpRequestMgr> requests
		) {
			// Pods go through tryAddPod so the pod chooses its own bytes, and the pod path can
			// refuse with false. Other packs always report true.
			if (pack instanceof VersionedPodPack) {
				return requests.get().tryAddPod(
						(byte) 4,
						true,
						(VersionedPodPack) pack,
						project,
						licenseHash
				);
			}
			// The round trip through bytes yields a separate pack, so setting pcode changes only
			// the copy and not the caller's pack.
			AbstractPack copy = new DataInputX(DataOutputX.toBytes(pack)).readPack();
			copy.pcode = project;
			requests.get().add(
					(byte) 4,
					true,
					project,
					copy.getPackType(),
					DataOutputX.toBytes(copy),
					licenseHash
			);
			return true;
		}
	}

	public void send(AbstractPack pack) {
		long now = DateUtil.currentTime();
		StringEnumer keys = namespaceLookup.keys();
		while (keys.hasMoreElements()) {
			String ns = keys.nextString();
			long lastupdated = namespaceLookup.get(ns);
			if (now - lastupdated < NODE_PERF_UPLOAD_LIMIT) {
				Pinfo pinfo = getLicense(ns);
				if (pinfo != null) {
					// A fresh copy per namespace keeps the caller's pack and the other namespaces'
					// copies from sharing a pcode.
					AbstractPack clonePack = new DataInputX(DataOutputX.toBytes(pack)).readPack();
					clonePack.pcode = pinfo.pcode;
					clonePack.oid = pack.oid;
					TcpRequestMgr.getInstance().add((byte) 4, true, clonePack.pcode,
							clonePack.getPackType(), DataOutputX.toBytes(clonePack), pinfo.accessKeyHash);
				}
			}
		}
	}

	public void addNamespace(String ns) {
		namespaceLookup.put(ns, DateUtil.currentTime());
	}
	
	public void addText(byte type, int hash, String text) {
		textQueue.put(new TextPack.TextRec(type, hash, text));
	}
	
	@Override
	public void run() {
		// Exceptions are logged and the loop continues, so one bad batch does not stop the worker.
		while (true) {
			try {
				TextPack bufferPack = new TextPack();
				bufferPack.time = DateUtil.currentTime();
				bufferPack.oid = secuMaster.OID;

				// A batch ends after 100 records or when get(1000) returns null. An empty batch is
				// never sent.
				for (int i = 0; i < MAX_TEXT_RECORDS; i++) {
					TextPack.TextRec rec = textQueue.get(1000);
					if (rec == null) {
						break;
					}
					bufferPack.records.add(rec);
				}

				if (bufferPack.records.size() > 0) {
					// Resolves to send(AbstractPack), so text records go only to namespaces that
					// were added recently.
					send(bufferPack);
				}

			} catch (Throwable t) {
				Logger.println("A30", 10, t);
			}
		}
	}
	
	public boolean isNamespaceProject(String ns) {
		// Namespaces the configuration calls basic are never projects, even when they have a
		// license.
		if (Configure.getInstance().isNamespaceBasic(ns)) return false;
		Pinfo pinfo = getLicense(ns);
		return pinfo != null;
	}
	
	public long getProjectCode(String namespace) {
		// A null or empty namespace, or one without a license, falls back to the agent's own
		// PCODE.
		if (namespace != null && namespace.length() > 0) {
			Pinfo pinfo = getLicense(namespace);
			if (pinfo != null) {
				return pinfo.pcode;
			}
		}
		return SecurityMaster.getInstance().PCODE;
	}

	// Sends on every call until the timeout passes, then at most once per minute
	static class ClonePackReSender {
		final private static long RE_SENDING_INTERVAL = 60000L;
		private AbstractPack clonePack;
		private long licenseHash;

		private long timeout;
		private long start;
		private long lastSendTime;
		
		public ClonePackReSender(AbstractPack clonePack, long licenseHash, long timeout) {
			this.clonePack = clonePack;
			this.licenseHash = licenseHash;
			this.start = DateUtil.systime();
			this.lastSendTime = this.start;
			this.timeout = timeout;
		}
		public void send() {
			long now = DateUtil.systime();
			// Example with a timeout of 300000: every call during the first 300000 ms sends.
			// Afterwards, with lastSendTime 120500 and now 180500, the gap of 60000 is not under
			// the interval and minute 3 is greater than minute 2, so it sends.
			if ( (now - this.start ) < this.timeout  ) {
				this.lastSendTime = now;
				TcpRequestMgr.getInstance().add((byte) 4, true, clonePack.pcode,
						clonePack.getPackType(), DataOutputX.toBytes(clonePack), licenseHash);
			} else {
				if (now - this.lastSendTime < RE_SENDING_INTERVAL) return;
				
				long nowToMin = now / RE_SENDING_INTERVAL;
				long lastSendTimeToMin = lastSendTime / RE_SENDING_INTERVAL;
				if ( nowToMin > lastSendTimeToMin ) {
					this.lastSendTime = now;
					TcpRequestMgr.getInstance().add((byte) 4, true, clonePack.pcode,
							clonePack.getPackType(), DataOutputX.toBytes(clonePack), licenseHash);
				}
			}
			
		}
	}
	public void onNewNamespace(ParamPack info) {
		if ( this.onNewNamespaceLookup == null ) {
			// Created lazily on first use. create returns null for a namespace with no license,
			// and the loop below skips those entries.
			this.onNewNamespaceLookup = new StringKeyLinkedMap<ClonePackReSender>() {
				@Override
				protected ClonePackReSender create(String ns) {
					Pinfo pinfo = getLicense(ns);
					if ( pinfo != null ) {
						AbstractPack clonePack = new DataInputX(
								DataOutputX.toBytes(info)).readPack();
						clonePack.pcode = pinfo.pcode;
						clonePack.oid = info.oid;
						// Each namespace gets its own clone, stamped with that project's pcode and
						// the info's oid, with a 300000 window for sending on every call.
						return new ClonePackReSender(clonePack, pinfo.accessKeyHash, 300000L);
					}
					return null;
				}
			};
		}

		// Walks every licensed namespace on each call, so each resender decides for itself whether
		// this call sends.
		for (String ns : ConfbaseClient.getInstance().ns2licenseMap.keyArray() ) {
			ClonePackReSender re = onNewNamespaceLookup.intern(ns);
			if (re != null) {
				re.send();
			}
		}
		
	}

	private LongKeyLinkedMap<Long> accessKeyHashCache = new LongKeyLinkedMap<Long>();

	/**
	 * On a cache miss the whole cache is rebuilt from every license, then checked again. A pcode
	 * that still has no license returns 0.
	 */
	public long getLicenseHash(long pcode) {
		if (pinfoCache == null) {
			return 0;
		}
		if (accessKeyHashCache.containsKey(pcode) == false) {
			populateAccessKeyHashCache();
		}

		return accessKeyHashCache.containsKey(pcode) ? accessKeyHashCache.get(pcode) : 0;
	}

	private void populateAccessKeyHashCache() {
		Enumeration<StringKeyLinkedMap.StringKeyLinkedEntry<Value>> entries = ConfbaseClient.getInstance().ns2licenseMap.entries();
		while (entries.hasMoreElements()) {
			StringKeyLinkedMap.StringKeyLinkedEntry<Value> entry = entries.nextElement();
			// Each license string is interned into pinfoCache, so cache entries and route sends
			// share the same parsed values.
			String license = entry.getValue().toString();
			Pinfo pinfo = pinfoCache.intern(license);
			accessKeyHashCache.put(pinfo.pcode, pinfo.accessKeyHash);
		}
	}

}
