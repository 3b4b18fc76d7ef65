/*
 * Keeps a single TCP connection from the agent to the configured server, driven by a daemon thread
 * that reconnects with a widening retry interval. open() connects, sends a key-reset handshake,
 * installs the key from the reply, publishes the streams with a new generation number and sends an
 * oname frame. send(), sendOneWay() and read() each capture the current socket or streams first,
 * and on failure close only that socket, so a newer connection survives a late error from an old
 * one. Both open() and close() take sendLock before connectionLock; keep that order when adding
 * code that needs both.
 */
package valvadex.agent.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.function.LongSupplier;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.CypherConf;
import valvadex.io.DataIOException;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.H2;
import valvadex.lang.value.MapValue;
import valvadex.net.NetFlag;
import valvadex.net.YardVersionState;
import valvadex.util.AnsiPrint;
import valvadex.util.ArrayUtil;
import valvadex.util.FileUtil;
import valvadex.util.IPUtil;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

public class TcpSession extends Thread {
	private final YardVersionState yardVersion;

	public TcpSession() {
		this(System::nanoTime);
	}

	/**
	 * Package-private so the clock handed to the yard version state can be replaced; the public
	 * constructor uses System::nanoTime.
	 */
	TcpSession(LongSupplier nanoTime) {
		this.yardVersion = new YardVersionState(nanoTime);
	}

	private final Object connectionLock = new Object();
	/**
	 * Incremented on every successful open and every close of the current socket, under
	 * connectionLock; read() stamps each reply with it.
	 */
	private long generation;

	void receiveYardVersion(TcpReturn reply) {
		yardVersion.accept(reply.generation, reply.source, reply.pcode, reply.oid, reply.transfer_key, reply.data);
	}

	public boolean supportsPodEnrichment(long pcode) {
		return yardVersion.supports(pcode);
	}

	private static TcpSession worker;

	/**
	 * Synchronized so concurrent first calls create and start only one daemon thread.
	 */
	public synchronized static TcpSession getInstance() {
		if (worker == null) {
			worker = new TcpSession();
			worker.setDaemon(true);
			worker.start();
		}
		return worker;
	}

	public void close() {
		// Targets whichever socket is current at the moment of the call.
		close(socket);
	}

	private void close(Socket expectedSocket) {
		// Closed before taking sendLock, so a writer blocked on this socket fails out and releases
		// the lock.
		FileUtil.close(expectedSocket);

		synchronized (sendLock) {
			// A stale socket from an earlier connection is only closed here; the newer
			// connection's state is left alone.
			if (this.socket != expectedSocket) {
				return;
			}
			track(false);
			yardVersion.reset();
			last_connected_time = 0;
			DataInputX oldInput;
			DataOutputX oldOutput;
			synchronized (connectionLock) {
				generation++;
				oldInput = din;
				oldOutput = dout;
				this.socket = null;
				din = null;
				dout = null;
			}
			FileUtil.close(oldInput);
			FileUtil.close(oldOutput);
		}
	}

	public boolean isOpen() {
		return socket != null;
	}

	/**
	 * Volatile because isOpen(), send() and sendOneWay() read it without a lock.
	 */
	protected volatile Socket socket = null;
	DataInputX din = null;
	DataOutputX dout = null;
	public boolean newly_opened = false;
	public static long last_connected_time = 0;

	public boolean open() {
		if (isOpen()) {
			return true;
		}
		// With no PCODE no connection is attempted and run() keeps retrying on its schedule.
		if (secuMaster.PCODE == 0) {
			return false;
		}

		String host = conf.getValvadexServerHost();
		int port = conf.valvadex_server_port;
		int so_timeout = conf.tcp_so_timeout;
		int connection_timeout = conf.tcp_connection_timeout;

		Socket conn = new Socket();
		try {
			// The connection timeout bounds only connect; setSoTimeout below bounds each later
			// blocking read.
			conn.connect(new InetSocketAddress(host, port), connection_timeout);
			DataInputX in = new DataInputX(new BufferedInputStream(conn.getInputStream()));
			DataOutputX out = new DataOutputX(new BufferedOutputStream(conn.getOutputStream()));
			InetAddress local = conn.getLocalAddress();
			String localAddr = local.getHostAddress();
			// Runs before keyReset(), which writes secuMaster's ONAME, IP and OID into the
			// handshake frame.
			secuMaster.decideAgentOnameOid(localAddr);
			conn.setSoTimeout(so_timeout);
			try {
				out.write(keyReset());
				out.flush();
			} catch (DataIOException ie) {
				Logger.println("TcpSession", 10, "fail to reset the tcp session key " + host + ":" + port, ie);
				FileUtil.close(conn);
				close();
				return false;
			}
			// Returns null when the reply's pcode differs from ours; read failures throw and fall
			// into the catch below.
			byte[] data = readKeyReset(in);
			if (ArrayUtil.isEmpty(data)) {
				FileUtil.close(in);
				FileUtil.close(out);
				FileUtil.close(conn);
				track(false);
				return false;
			}
			// The key is installed before begin() so the TRANSFER_KEY it records is the one from
			// this handshake.
			CypherConf.updateNetCypherKey(data);
			synchronized (sendLock) {
				synchronized (connectionLock) {
					din = in;
					dout = out;
					yardVersion.begin(++generation, secuMaster.PCODE, secuMaster.OID, CypherConf.TRANSFER_KEY);
					// The socket is assigned last, so isOpen() turns true only after the streams
					// and generation are in place.
					this.socket = conn;
				}
				MapValue request = new MapValue();
				request.put("oname", StringUtil.nullToEmpty(secuMaster.ONAME));
				// Sent while sendLock is still held (monitors are reentrant), so no other frame
				// can go out on this connection before the oname frame.
				if (!send(secuMaster.OID, (byte) -8, true, new DataOutputX().writeValue(request).toByteArray())) {
					close();
					return false;
				}
			}
			newly_opened = true;
			Logger.println("TcpSession", AnsiPrint.green("tcp connect to " + host + ":" + port + " pcode="
					+ secuMaster.PCODE + " ip=" + IPUtil.toString(secuMaster.IP) + " oname=" + secuMaster.ONAME));
			// Resetting the counter lets the next failure streak log its first five attempts
			// again.
			openlog = 0;
			last_connected_time = System.currentTimeMillis();
			track(true);

			return true;
		} catch (Throwable e) {
			if (openlog++ < 5) {
				Logger.println("TcpSession", 10, e.getMessage() + " " + host + ":" + port);
				Logger.println("TcpSession", 10, "caused by " + e.getCause());
			}
			FileUtil.close(conn);
			close();
			return false;
		}
	}

	private long openlog = 0;

	/**
	 * Polls every 100 ms with no upper bound on the wait.
	 */
	public void waitForConnection() {
		while (!isOpen()) {
			ThreadUtil.sleep(100);
		}
	}

	/**
	 * Retry schedule: up to five attempts 1 s apart, then five at 5 s, then one per minute; e.g. a
	 * server down for 20 s is reached in the 5 s phase. Once connected it polls every 5 s until
	 * the socket closes or shutdown is set.
	 */
	public void run() {
		Configure c = Configure.getInstance();
		while (true) {
			if (c.shutdown) {
				if (isOpen()) {
					close();
				}
				ThreadUtil.sleep(5000);
				continue;
			}
			// first, try 5 times in 1 sec interval
			for (int i = 0; i < 5; i++) {
				if (isOpen()) {
					break;
				}
				if (!open()) {
					ThreadUtil.sleep(1000);
				}
			}
			// if failed, try 5 times in 5 sec interval
			for (int i = 0; i < 5; i++) {
				if (isOpen()) {
					break;
				}
				if (!open()) {
					ThreadUtil.sleep(5000);
				}
			}
			// if failed, try forever in 1 min interval
			while (!isOpen()) {
				if (!open()) {
					ThreadUtil.sleep(1 * 60000L);
				}
			}
			// when opened, check every 5 sec
			while (isOpen() && !c.shutdown) {
				ThreadUtil.sleep(5000);
			}
		}
	}

	/**
	 * Reply layout: two bytes, long pcode, int oid, int, then a length-prefixed key of at most
	 * 1024 bytes.
	 */
	protected byte[] readKeyReset(DataInputX in) {
		try {
			in.readByte();// packType
			in.readByte();
			long pcode = in.readLong();
			long oid = in.readInt();
			in.readInt();
			byte[] data = in.readIntBytes(1024);
			if (pcode == SecurityMaster.getInstance().PCODE) {
				return data;
			} else {
				return null;
			}
		} catch (DataIOException e) {
			if (Configure.getInstance().debug) {
				Logger.println("TcpSession", 10, "readKeyReset", e);
			}
			throw new DataIOException("License key or invalid agent version error(fail key)", e);
		}
	}

	/**
	 * Frame: byte 5, a mode byte, pcode, oid, trkey, then the length-prefixed "hello"/ONAME/IP
	 * message, encrypted when cypher_level is above 0.
	 */
	protected byte[] keyReset() {
		Configure conf = Configure.getInstance();
		SecurityMaster secu = SecurityMaster.getInstance();

		byte[] msg = new DataOutputX().writeText("hello").writeText(StringUtil.nullToEmpty(secu.ONAME)).writeInt(secu.IP)
				.toByteArray();
		if (conf.cypher_level > 0) {
			msg = secu.cypher.encrypt(msg);
		}

		DataOutputX out = new DataOutputX();
		out.writeByte((byte) 5);
		int trkey = 0;

		// Level 128 writes mode -1 and leaves trkey 0; other levels write -3 and, above 0, pack
		// level/8 into trkey, e.g. 64 gives bytes {1, 8, 0, 0}.
		if(conf.cypher_level == 128) {
			out.writeByte((byte) -1);
		} else {
			out.writeByte((byte) -3);
			if(conf.cypher_level == 0) {
				trkey = 0;
			} else {
				byte b0 = (byte) 1;
				byte b1 = (byte) (conf.cypher_level / 8);
				trkey = DataInputX.toInt(new byte[]{b0, b1, 0, 0}, 0);
			}
		}

		out.writeLong(secuMaster.PCODE);
		out.writeInt(secuMaster.OID);
		out.writeInt(trkey);
		out.writeIntBytes(msg);
		out.flush();
		return out.toByteArray();
	}

	private final Object sendLock = new Object();

	/**
	 * Upper bound, 8 MiB, on the body length read() accepts.
	 */
	static final int READ_MAX = 8 * 1024 * 1024;

	/**
	 * The frame is built outside the lock and written in a single write under sendLock, so frames
	 * from concurrent callers never interleave.
	 */
	public boolean send(int oid, byte code, boolean flush, byte[] b) {
		Socket sendingSocket = socket;
		try {
			if (dout == null) {
				return false;
			}
			DataOutputX out = new DataOutputX();
			out.writeByte((byte) 5);
			out.writeByte(code);
			out.writeLong(secuMaster.PCODE);
			out.writeInt(oid);
			out.writeInt(CypherConf.TRANSFER_KEY);
			out.writeIntBytes(b);

			synchronized (sendLock) {
				// If a reconnect happened since entry, the frame is dropped rather than written to
				// a different connection.
				if (socket != sendingSocket || dout == null) {
					return false;
				}
				dout.write(out.toByteArray());
				if (flush)
					dout.flush();
			}
			return true;
		} catch (Throwable t) {
			Logger.println("A111", 10, t);
			close(sendingSocket);
			return false;
		}
	}

	Configure conf = Configure.getInstance();
	SecurityMaster secuMaster = SecurityMaster.getInstance();

	/**
	 * Shared instance returned by read() for every no-data or rejected-frame case.
	 */
	static TcpReturn empty = new TcpReturn();

	public TcpReturn read() {
		DataInputX input;
		Socket readingSocket;
		long readGeneration;
		// Snapshot taken under the lock, but the blocking reads run outside it, so close() can
		// still take connectionLock while a read is pending.
		synchronized (connectionLock) {
			input = din;
			readingSocket = socket;
			readGeneration = generation;
		}
		try {
			if (input == null) {
				// The short sleep keeps a caller that loops on read() from spinning while
				// disconnected.
				ThreadUtil.sleep(10);
				return empty;
			}
			TcpReturn out = new TcpReturn();
			out.generation = readGeneration;
			out.source = input.readByte();
			out.code = input.readByte();
			out.pcode = input.readLong();
			out.oid = input.readInt();
			out.transfer_key = input.readInt();
			out.data = input.readIntBytes(READ_MAX);
			// Frames for another pcode are discarded and reported as empty.
			if (out.pcode == secuMaster.PCODE)
				return out;
		} catch (Throwable t) {
			Logger.println("A115", 10, "reader ", t);
			close(readingSocket);
		}
		return empty;
	}

	/**
	 * One-way frame: byte 10, byte 0, pcode, licenseHash, length-prefixed body; it carries no oid
	 * or transfer key.
	 */
	public boolean sendOneWay(long pcode, long licenseHash, byte[] b, boolean flush) {
		Socket sendingSocket = socket;
		try {
			if (dout == null) {
				return false;
			}
			DataOutputX out = new DataOutputX();
			out.writeByte((byte) 10);
			out.writeByte((byte) 0);
			out.writeLong(pcode);
			out.writeLong(licenseHash);
			out.writeIntBytes(b);
			synchronized (sendLock) {
				if (socket != sendingSocket || dout == null) {
					return false;
				}
				dout.write(out.toByteArray());
				if (flush)
					dout.flush();
			}
			return true;
		} catch (Throwable t) {
			Logger.println("A111", 10, t);
			close(sendingSocket);
			return false;
		}
	}

	/**
	 * Sends the enriched pod bytes when the server's yard version supports them, else the plain
	 * bytes. Flag 4 goes out as a one-way frame; other flags are the frame code and hide or
	 * encrypt the body when a cipher exists. Returns the body length sent, 0 when not sent.
	 */
	int sendQueued(TcpRequestMgr.Data d) {
		// Support is checked against versionedPcode, not the frame's pcode.
		byte[] b = d.enrichedPack != null && supportsPodEnrichment(d.versionedPcode) ? d.enrichedPack : d.pack;
		if (d.flag == 4) {
			return sendOneWay(d.pcode, d.licenseHash, b, d.flush) ? b.length : 0;
		}
		CypherConf.Cypher c = CypherConf.cypher;
		int mask = c == null ? NetFlag.NONE : NetFlag.getSecureMask(d.flag);
		b = mask == NetFlag.HIDE ? c.hide(b) : mask == NetFlag.ENCRYPT ? c.encrypt(b) : b;
		// The length returned is of the body after hide or encrypt.
		return send(d.oid, d.flag, d.flush, b) ? b.length : 0;
	}

	private H2<String, Boolean> tracker;

	/**
	 * The tracker is told of every connect (true) and every failed connect or close (false).
	 */
	public void setTracker(H2<String, Boolean> tracker) {
		this.tracker = tracker;
	}

	/**
	 * Keyed by the host and port in the current config; exceptions are logged so a failing tracker
	 * cannot break open() or close().
	 */
	private void track(boolean connected) {
		try {
			if (tracker != null)
				tracker.process(conf.getValvadexServerHost() + ":" + conf.valvadex_server_port, connected);
		} catch (Throwable t) {
			Logger.println("A112", 10, t);
		}
	}
}
