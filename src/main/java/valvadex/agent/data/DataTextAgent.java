/*
 * Deduplicates and batches hash-keyed text records for sending. Callers go through a HashedData
 * instance, which skips hashes it has already seen and otherwise puts a record on the agent's
 * queue; the static send method enqueues without that check. The run loop drains the queue into
 * one TextPack and hands it to DataPackSender when the pack grows large, when five seconds pass
 * while connected, or just before a reset. A reset happens at every change of hour or of
 * conf.text_reset; it clears all seen-hash sets and runs the registered callbacks, so texts are
 * sent again afterwards.
 */
package valvadex.agent.data;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfThread;
import valvadex.agent.net.TcpSession;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.TextPack;
import valvadex.lang.pack.TextPack.SqlParam;
import valvadex.lang.pack.TextPack.TextRec;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.IntLinkedSet;
import valvadex.util.RequestQueue;
import valvadex.util.StringKeyLinkedMap;

/**
 * Background daemon thread that collects text records from a queue and sends them in batches as a
 * single TextPack. It is a lazily started singleton: the first getInstance call creates it,
 * starts it and registers it with ConfThread.
 */
public class DataTextAgent extends Thread {
	private static DataTextAgent instance = null;
	
	/**
	 * Synchronized so that concurrent first callers create and start only one thread; daemon
	 * status lets the JVM exit even though run never returns.
	 */
	public static synchronized DataTextAgent getInstance() {
		if (instance == null) {
			instance = new DataTextAgent();
			instance.setDaemon(true);
			instance.start();
			ConfThread.valvadex(instance);
		}
		return instance;
	}

	/**
	 * Hand-off between producer threads calling add and the single consumer in run; 100 is the
	 * size argument given to RequestQueue.
	 */
	private RequestQueue<TextRec> queue = new RequestQueue<TextPack.TextRec>(100);

	public void add(byte type, int hash, String text) {
		queue.put(new TextRec(type, hash, text));
	}
	/**
	 * SQL parameter variant: the cipher and the two byte arrays travel in a SqlParam instead of a
	 * text string.
	 */
	public void add(byte type, int hash, int cipher,byte[] param1,byte[] param2) {
		queue.put(new TextRec(type, hash, new SqlParam(cipher,param1,param2)));
	}
	
	/**
	 * Pack being filled by run and its running length; send replaces both after each flush.
	 */
	TextPack bufferPack=new TextPack();
	int bufferedLength=0;
	/**
	 * Flush threshold of 100 * 1024 = 102400, compared against the summed text lengths of the
	 * buffered records.
	 */
	final static int BUFFERED_MAX=100*1024;//bytes
	
	/**
	 * Clears every registered HashedData seen-set so the same hashes are enqueued again, then runs
	 * each callback in resets; run calls it only after flushing any buffered records.
	 */
	public void reset(){
		Enumeration<HashedData> e = hashedDataTable.values();
		while (e.hasMoreElements()){
			e.nextElement().sent.clear();
		}
		Enumeration<Runnable> en = resets.values();
		while (en.hasMoreElements()) {
			en.nextElement().run();
		}
	}
	/**
	 * Hours since the epoch: 7,250,000 ms / 3,600,000 = 2, so any two times in the same clock hour
	 * give equal units, and a new unit triggers the hourly reset in run.
	 */
	private long getHourUnit(long now){
		return now / 3600000L;
	}
	
	public void run() {
		Configure conf = Configure.getInstance();
		int text_reset=conf.text_reset;
		long last_reset_timeunit = getHourUnit(DateUtil.now());
		
		while (true) {
			// A null result means nothing arrived; the record step is skipped but the timing
			// checks below still run on every pass.
			TextRec r = queue.get(1000);
			try {
				if(r!=null){
					bufferPack.records.add(r);
					bufferedLength+=r.text.length();
					if(bufferedLength>=BUFFERED_MAX){
						send();
					}
				}
				long now = DateUtil.now();
				// The time-based flush runs only while TcpSession.last_connected_time is positive
				// and something is buffered; otherwise last_sent follows now, so the five-second
				// window counts from the last idle pass rather than from an old send.
				if(TcpSession.last_connected_time>0 && bufferedLength>0){
					if(now-last_sent>=5000){
						send();
					}
				}else{
					last_sent=now;
				}
				long today_reset_timeunit = getHourUnit(now);
				// Pending records are flushed before reset so they go out before their hashes are
				// cleared; the new setting is stored so the reset fires once per change.
				if (last_reset_timeunit != today_reset_timeunit || text_reset != conf.text_reset) {
					last_reset_timeunit = today_reset_timeunit;
					text_reset = conf.text_reset;
					if (bufferedLength > 0) {
						send();
					}
					reset();
				}
			} catch (Throwable e) {
				// The failure is stored with a timestamp in a system property and the loop goes on
				// to the next record.
				System.setProperty("valvadex.error.text", DateUtil.timestamp() + " " + e);
			}
		}
	}
	
    long last_sent=DateUtil.now();
	/**
	 * Stamps the pack with the current time and the SecurityMaster codes, serializes it and hands
	 * the bytes to DataPackSender, then starts an empty pack and zeroes the length counter.
	 */
	private void send() {
		last_sent=DateUtil.now();
		bufferPack.time=System.currentTimeMillis();
		bufferPack.pcode = SecurityMaster.getInstance().PCODE;
		bufferPack.oid = SecurityMaster.getInstance().OID;
		
		DataPackSender.send(SecurityMaster.getInstance().OID, bufferPack.getPackType(), DataOutputX.toBytes(bufferPack));
		bufferPack = new TextPack();
		bufferedLength=0;		
	}
	
	/**
	 * Registry of every HashedData by type, filled by the HashedData constructor. It must stay
	 * declared above the static HashedData fields: static initializers run in text order, and
	 * those constructors put into it.
	 */
	private static  IntKeyLinkedMap<HashedData> hashedDataTable = new IntKeyLinkedMap<HashedData>();
	
	public static HashedData DBC = new HashedData((byte) 3, 1000);
	private static HashedData METHOD = new HashedData((byte) 6, 5000);

	public static HashedData HTTPC_URL = new HashedData((byte) 4, 2000);
	public static HashedData HTTPC_HOST = new HashedData((byte) 10, 2000);
	public static HashedData ERROR = new HashedData((byte) 5, 1000);
	public static HashedData SERVICE = new HashedData((byte) 1, 2000);

	public static HashedData SQL = new HashedData((byte) 2, 2000);
	public static HashedData STACK = new HashedData((byte) 7, 20000);
	
	public static HashedData MESSAGE = new HashedData((byte) 11, 2000);

	/**
	 * USER_AGENT
	 */
	public static HashedData USERAGENT = new HashedData((byte) 9,  1000);
	public static HashedData REFERER = new HashedData((byte) 8,  1000);
	public static HashedData LOGIN = new HashedData((byte) 18,  1000);
	public static HashedData SQL_PARAM = new HashedData((byte) 19,  1000);
	public static HashedData HTTP_DOMAIN = new HashedData((byte) 20,  1000);
	public static HashedData MTRACE_SPEC = new HashedData((byte) 53,  1000);
	public static HashedData MTRACE_CALLER_URL = new HashedData((byte) 54,  2000);

	public static HashedData ADDIN_AID_NAME = new HashedData((byte) 55,  500);
	public static HashedData ADDIN_CID_NAME = new HashedData((byte) 56,  200);
	public static HashedData KUBE_COUNT = new HashedData((byte) 59,  200);
	public static HashedData CONTAINER_IMAGE = new HashedData((byte) 62,  100);
	public static HashedData NAMESPACE = new HashedData((byte) 12,  1000);
	public static HashedData PODNAME = new HashedData((byte) 13,  5000);
	public static HashedData REPLICASETNAME = new HashedData((byte) 14,  2000);
	public static HashedData CONTAINER_ID = new HashedData((byte) 60,  1000);
	/**
	 * Per-type dedupe: sent remembers hashes already enqueued, capped at maxSize, so a repeated
	 * text is queued only once until reset clears the set.
	 */
	public static class HashedData {
		private byte type;
		private final IntLinkedSet sent;
		public HashedData(byte type, int maxSize) {
			this.type = type;
			this.sent = new IntLinkedSet().setMax(maxSize);
			hashedDataTable.put(type, this);
		}

		public void add(int hash, String text) {
			if (sent.contains(hash) == false) {
				sent.put(hash);
				getInstance().add(type, hash, text);
			}
		}

		/**
		 * Same check as the String form; the frame is turned into text only when its hash is new.
		 */
		public void add(int hash, StackTraceElement text) {
			if (sent.contains(hash) == false) {
				sent.put(hash);
				getInstance().add(type, hash, text.toString());
			}
		}
		public void add(int hash,int cipher,byte[] param1,byte[] param2) {
			if (sent.contains(hash) == false) {
				sent.put(hash);
				getInstance().add(type, hash, cipher,param1,param2);
			}
		}
	}

	/**
	 * Unlike HashedData.add, this enqueues on every call with no seen check, and returns the hash
	 * computed from the text so the caller can refer to it.
	 */
	public static int send(byte type, String text) {
		int hash = HashUtil.hash(text);
		getInstance().add(type, hash, text);
		return hash;
	}

	/**
	 * Named callbacks run by reset; 20 is passed as the map's maximum size.
	 */
	public static StringKeyLinkedMap<Runnable> resets = new StringKeyLinkedMap<Runnable>().setMax(20);
}
