/*
 * Runs a fake collector on an ephemeral loopback port. An accept thread starts a daemon thread per
 * connection. Each of these reads the handshake frame, answers it, pushes the licence map, and
 * then loops reading frames. Codes -8 and -2 are answered in place, and every other frame is
 * queued in frames for tests to collect with next. The volatile fields let a test change replies
 * while the peer threads run. close shuts the server and every accepted socket, which makes the
 * blocking reads throw and ends each loop through its catch.
 */
package valvadex.agent.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import valvadex.agent.conf.CypherConf;
import valvadex.agent.control.ControlHandler;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.MapValue;
import valvadex.util.ThreadUtil;

/**
 * Loopback collector for the session tests: answers the handshake (mirroring cypher_level with
 * the licence), -8 and -2, pushes the licence map as the control ParamPack at the handshake and
 * after each -2 reply, records other frames.
 */
class TestPeer implements AutoCloseable {
	/**
	 * Written into every reply header and into the handshake reply body, from which the session
	 * takes its transfer key.
	 */
	static final int KEY = 0x1234;

	record Frame(byte type, byte code, long pcode, long id, byte[] body) {
		AbstractPack pack() {
			try {
				return new DataInputX(body).readPack();
			} catch (RuntimeException notAPack) {
				return null;
			}
		}
	}

	/**
	 * Port 0 lets the system choose a free port, which port() reports; binding to loopback only
	 * keeps the listener local.
	 */
	final ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
	final BlockingQueue<Frame> frames = new LinkedBlockingQueue<>();
	final List<Socket> accepted = new CopyOnWriteArrayList<>();
	volatile String yardVersion = "3.1.9";
	volatile String license = "7-abc";
	/**
	 * pcodeDelta is added to the pcode of the handshake reply only; timeOffset shifts the peer
	 * clock sent in -2 replies; replyDelay is the time in milliseconds slept before each -2 reply.
	 */
	volatile long pcodeDelta, timeOffset, replyDelay;
	/**
	 * The licence push is skipped while this is null.
	 */
	volatile MapValue licences;
	volatile CypherConf.Cypher cypher;

	TestPeer() throws IOException {
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					accepted.add(s);
					Thread c = new Thread(() -> serve(s));
					c.setDaemon(true);
					c.start();
				}
			} catch (IOException closed) {
			}
		});
		t.setDaemon(true);
		t.start();
	}

	int port() {
		return server.getLocalPort();
	}

	private void serve(Socket s) {
		try {
			DataInputX in = new DataInputX(new BufferedInputStream(s.getInputStream()));
			DataOutputX out = new DataOutputX(new BufferedOutputStream(s.getOutputStream()));
			// The frame type byte of the handshake is read and not checked.
			in.readByte();
			byte code = in.readByte();
			long pcode = in.readLong();
			int oid = in.readInt();
			int trkey = in.readInt();
			// Handshake code -1 fixes the level at 128; otherwise it is byte 2 of trkey times 8,
			// so key bytes {1, 32, 0, 0} give 32 * 8 = 256, and a zero byte gives level 0 with no
			// encryption.
			int level = code == -1 ? 128 : ((trkey >>> 16) & 0xff) * 8;
			byte[] hello = in.readIntBytes(1024);
			// The same seed is sent to the session inside the reply and used below to key the
			// peer's cypher for later frames, so both sides share it.
			byte[] seed = new byte[level > 0 ? 32 : 0];
			byte[] body = new DataOutputX().writeInt(KEY).writeIntBytes(seed).toByteArray();
			if (level > 0) {
				CypherConf.Cypher lic = new CypherConf.Cypher(license, level);
				hello = lic.decrypt(hello, 0, hello.length);
				body = lic.encrypt(body);
				cypher = new CypherConf.Cypher(seed, level);
			}
			// The hello is recorded after any decryption, under type 5 and the handshake's own
			// code.
			frames.add(new Frame((byte) 5, code, pcode, oid, hello));
			reply(out, code, pcode + pcodeDelta, oid, body);
			pushLicences(out, pcode, oid);
			while (true) {
				byte type = in.readByte();
				code = in.readByte();
				long pc = in.readLong();
				// Type 10 frames carry a long id and no extra int; all other types carry an int id
				// followed by an int that is read and ignored.
				long id = type == 10 ? in.readLong() : in.readInt();
				if (type != 10) {
					in.readInt();
				}
				// Bodies are accepted up to 1 << 24 bytes, that is 16 MiB.
				body = in.readIntBytes(1 << 24);
				if (code == -8) {
					MapValue m = new MapValue();
					m.put("yard_version", yardVersion);
					reply(out, -8, pc, (int) id, DataOutputX.toBytes(m));
				} else if (code == -2) {
					// The -2 body starts with the agent's time, which is echoed beside the peer
					// clock plus timeOffset.
					long agentTime = new DataInputX(body).readLong();
					ThreadUtil.sleep(replyDelay);
					reply(out, -2, pc, (int) id,
							new DataOutputX().writeLong(agentTime).writeLong(System.currentTimeMillis() + timeOffset).toByteArray());
					pushLicences(out, pc, (int) id);
				} else {
					frames.add(new Frame(type, code, pc, id, body));
				}
			}
		} catch (Exception closed) {
		}
	}

	private void pushLicences(DataOutputX out, long pcode, int oid) {
		MapValue m = licences;
		if (m != null) {
			ParamPack p = new ParamPack();
			p.put(ControlHandler.NS2LICENSE, m);
			reply(out, 0, pcode, oid, DataOutputX.toBytes(p));
		}
	}

	private static void reply(DataOutputX out, int code, long pcode, int oid, byte[] body) {
		// Each frame is built in full first, then written and flushed under the stream's lock, so
		// two replies cannot interleave on the socket.
		synchronized (out) {
			out.write(new DataOutputX().writeByte(3).writeByte(code).writeLong(pcode).writeInt(oid).writeInt(KEY)
					.writeIntBytes(body).toByteArray());
			out.flush();
		}
	}

	/**
	 * The next recorded frame that matches, skipping others; null after 10 seconds.
	 */
	Frame next(Predicate<Frame> match) throws InterruptedException {
		// A single 10-second deadline covers all polls. Frames that do not match are taken off the
		// queue and dropped, so a later call cannot find them.
		long end = System.currentTimeMillis() + 10000;
		for (long left; (left = end - System.currentTimeMillis()) > 0;) {
			Frame f = frames.poll(left, TimeUnit.MILLISECONDS);
			if (f != null && match.test(f)) {
				return f;
			}
		}
		return null;
	}

	@Override
	public void close() throws IOException {
		// Closing the server makes accept throw, which ends the accept thread; closing the sockets
		// ends each serve loop.
		server.close();
		for (Socket s : accepted) {
			s.close();
		}
	}
}
