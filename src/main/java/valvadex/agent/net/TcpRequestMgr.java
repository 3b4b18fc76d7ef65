/*
 * Owns the agent's outbound send path. Producers wrap each payload in a Data record and put it in
 * a bounded two-lane queue, with general packs in the first lane and profiles in the second. When
 * a lane is full, the record goes to an offline buffer limited by age and size if buffering is
 * enabled, and otherwise it is counted as dropped. The public constructor starts one Receiver and
 * two Sender threads that drain this queue, and a config observer resizes the queue and buffer
 * limits at runtime.
 */
package valvadex.agent.net;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfThread;
import valvadex.agent.data.VersionedPodPack;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.OfflineSendBuffer;
import valvadex.util.RequestDoubleQueue;

public class TcpRequestMgr {
    /**
     * Created lazily under the class lock, so concurrent first calls still yield one instance and
     * one set of threads.
     */
    private static TcpRequestMgr instance;

    protected Configure conf;

    protected RequestDoubleQueue<Data> queue;

    public final OfflineSendBuffer<Data> offlineBuffer;
    /**
     * Counts records refused by both the queue and the offline buffer; logSelf reads it but never
     * resets it.
     */
    public long sendDropped;

    public synchronized static TcpRequestMgr getInstance() {
        if (instance == null) {
            instance = new TcpRequestMgr();
        }
        return instance;
    }

    static class Data {
        byte flag;
        int oid;
        short packType;
        byte[] pack;
        /**
         * A second serialization of the same pod, kept beside the plain one so both are available
         * when sending.
         */
        byte[] enrichedPack;
        long versionedPcode;
        public boolean flush;
        long pcode;
        long licenseHash;
    }

    public long seq = 1;

    public long returnSeq = 0;
    public long sendBytes = 0;
    public long sendPack = 0;
    final Thread sender;
    final Thread sender2;
    final Thread receiver;

    public void add(byte flag, boolean flush, int oid, short packType, byte[] p) {
        tryAdd(flag, flush, oid, packType, p);
    }

    public boolean tryAdd(byte flag, boolean flush, int oid, short packType, byte[] p) {
        Data d = new Data();
        d.flag = flag;
        d.oid = oid;
        d.packType = packType;
        d.pack = p;
        d.flush = flush;
        // The || means the overflow path runs only when the first lane refuses the record; the
        // result is true if either accepted it.
        return queue.put1(d) || onQueueFull(d);
    }

    public boolean tryAddPod(byte flag, boolean flush, VersionedPodPack pod, long project, long licenseHash) {
        // Anything but a kube_pod pod is refused before any serialization.
        if (pod == null || !"kube_pod".equals(pod.category)) {
            return false;
        }
        Data d = new Data();
        d.flag = flag;
        d.flush = flush;
        d.oid = pod.oid;
        d.packType = pod.getPackType();
        d.versionedPcode = project;
        // The project code is stored as pcode only for flag 4 sends; other flags leave it 0.
        d.pcode = flag == 4 ? project : 0L;
        d.licenseHash = licenseHash;
        d.pack = pod.toBytes(false, project);
        d.enrichedPack = pod.toBytes(true, project);
        return queue.put1(d) || onQueueFull(d);
    }

    public void addProfile(byte flag, boolean flush, int oid, short packType, byte[] p) {
        Data d = new Data();
        d.flag = flag;
        d.oid = oid;
        d.packType = packType;
        d.pack = p;
        d.flush = flush;

        // Profiles use the second lane, so they fill independently of general packs.
        boolean ok = queue.put2(d);
        if (!ok)
            onQueueFull(d);
    }

    private boolean onQueueFull(Data d) {
        if (conf.net_send_buffer_enabled) {
            int size = bufferSize(d.pack == null ? 0 : d.pack.length,
                    d.enrichedPack == null ? 0 : d.enrichedPack.length);
            if (size >= 0 && offlineBuffer.add(d, size, System.currentTimeMillis())) {
                return true;
            }
        }
        sendDropped++;
        return false;
    }

    static int bufferSize(int legacyLength, int enrichedLength) {
        // Summed in long to catch overflow: 2,000,000,000 plus 500,000,000 exceeds
        // Integer.MAX_VALUE, returns -1, and onQueueFull then counts the record as dropped.
        long sum = (long) legacyLength + (long) enrichedLength;
        return sum > Integer.MAX_VALUE ? -1 : (int) sum;
    }

    private static long bufferRetainMs(Configure conf) {
        // Ten minutes gives 600,000 ms; with buffering disabled the limit is 0.
        return conf.net_send_buffer_enabled ? conf.net_send_buffer_minutes * 60L * 1000L : 0L;
    }

    private static long bufferMaxBytes(Configure conf) {
        return conf.net_send_buffer_enabled ? conf.net_send_buffer_max_mb * 1024L * 1024L : 0L;
    }

    public synchronized void logSelf(CounterPack1 cp) {
        // Reports drops from all three causes together while clearing the traffic counters the
        // Senders add to.
        cp.pack_dropped = sendDropped + offlineBuffer.getDroppedByAge() + offlineBuffer.getDroppedByCapacity();
        sendBytes = 0;
        sendPack = 0;
    }

    public TcpRequestMgr() {
        this(Configure.getInstance(), true);
    }

    /**
     * Builds the queue and buffer only, without threads or the config observer.
     */
    TcpRequestMgr(Configure conf) {
        this(conf, false);
    }

    private TcpRequestMgr(Configure conf, boolean startWorkers) {
        this.conf = conf;
        queue = new RequestDoubleQueue<Data>(conf.net_send_queue1_size, conf.net_send_queue2_size);
        offlineBuffer = new OfflineSendBuffer<Data>(bufferRetainMs(conf), bufferMaxBytes(conf));

        sender = startWorkers ? new Sender() : null;
        sender2 = startWorkers ? new Sender() : null;
        receiver = startWorkers ? new Receiver() : null;
        if (!startWorkers)
            return;

        receiver.start();
        sender.start();
        sender2.start();

        ConfThread.valvadex(receiver);
        ConfThread.valvadex(sender);
        ConfThread.valvadex(sender2);

        queue.setCapacity(conf.net_send_queue1_size, conf.net_send_queue2_size);
        // Reapplies queue capacities and buffer limits whenever configuration changes.
        ConfObserver.add("TcpRequestMgr", new Runnable() {
            @Override
            public void run() {
                queue.setCapacity(conf.net_send_queue1_size, conf.net_send_queue2_size);
                offlineBuffer.setLimit(bufferRetainMs(conf), bufferMaxBytes(conf));
            }
        });

    }

    /**
     * Keyed by pcode and licenseHash instead of oid, which stays 0; a refused record goes to the
     * overflow path and the result is discarded.
     */
    public void add(byte flag, boolean flush, long pcode, short packType, byte[] p, long licenseHash) {
        Data d = new Data();
        d.flag = flag;
        d.pcode = pcode;
        d.packType = packType;
        d.pack = p;
        d.flush = flush;
        d.licenseHash = licenseHash;

        boolean ok = queue.put1(d);
        if (!ok)
            onQueueFull(d);
    }

}
