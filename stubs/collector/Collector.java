// Stand-in for the collector server the agent's TcpSession talks to.
// Run: java -cp target/valvadex-agent.jar stubs/collector/Collector.java --port 6600 --yard-version 3.1.9
//          [--licenses ns-licenses.properties] [--license <the agent's licence, needed for cypher_level > 0>]
// Answers the key handshake for the project the agent presents (echoing its pcode; cypher_level above 0 is
// mirrored with the project's own cipher, keyed by the licence), the time sync (-2) and the yard version
// request (-8). Prints one line per received frame and pack, one-way frames included. With --licenses it
// pushes the namespace=licence properties to each agent through the control path as a ParamPack whose
// entry "ns2license" is a MapValue (namespace -> licence text), and again whenever the file changes.

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Properties;

import valvadex.agent.conf.CypherConf;
import valvadex.agent.control.ControlHandler;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.EventPack;
import valvadex.lang.pack.KubeNodePack;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.StatGeneralPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.TextPack;
import valvadex.lang.value.MapValue;
import valvadex.net.NetFlag;
import valvadex.util.IPUtil;

public class Collector {
	static String yardVersion = "3.1.9";
	static File licenses;
	static String license;
	static final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws Exception {
		int port = 6600;
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
			case "--port": port = Integer.parseInt(args[i + 1]); break;
			case "--yard-version": yardVersion = args[i + 1]; break;
			case "--licenses": licenses = new File(args[i + 1]); break;
			case "--license": license = args[i + 1]; break;
			default: throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		ServerSocket server = new ServerSocket(port);
		print("LISTEN port=" + server.getLocalPort() + " yard_version=" + yardVersion);
		while (true) {
			Socket s = server.accept();
			new Thread(() -> serve(s)).start();
		}
	}

	static synchronized void print(String line) {
		System.out.println(line);
		System.out.flush();
	}

	/** One agent connection; reply() writes a server frame: source 3, code, pcode, oid, key, body. */
	static class Conn {
		DataOutputX out;
		long pcode;
		int oid;
		int key;
		CypherConf.Cypher cypher;
		volatile boolean closed;

		synchronized void reply(int code, byte[] body) {
			out.write(new DataOutputX().writeByte(3).writeByte(code).writeLong(pcode).writeInt(oid).writeInt(key)
					.writeIntBytes(body).toByteArray());
			out.flush();
		}
	}

	static void serve(Socket s) {
		Conn c = new Conn();
		try {
			DataInputX in = new DataInputX(new BufferedInputStream(s.getInputStream()));
			c.out = new DataOutputX(new BufferedOutputStream(s.getOutputStream()));
			in.readByte();
			byte code = in.readByte();
			c.pcode = in.readLong();
			c.oid = in.readInt();
			int trkey = in.readInt();
			byte[] hello = in.readIntBytes(1024);
			// the agent's key bytes are {1, level/8, 0, 0}; code -1 means level 128
			int level = code == -1 ? 128 : ((trkey >>> 16) & 0xff) * 8;
			CypherConf.Cypher lic = null;
			if (level > 0) {
				if (license == null) {
					throw new IllegalStateException("cypher_level " + level + " needs --license");
				}
				lic = new CypherConf.Cypher(license, level);
				hello = lic.decrypt(hello, 0, hello.length);
			}
			DataInputX h = new DataInputX(hello);
			print("HANDSHAKE pcode=" + c.pcode + " oid=" + c.oid + " " + h.readText() + " oname=" + h.readText()
					+ " ip=" + IPUtil.toString(h.readInt()) + " cypher_level=" + level + " from=" + s.getRemoteSocketAddress());
			c.key = random.nextInt() | 1;
			byte[] seed = new byte[level > 0 ? 32 : 0];
			random.nextBytes(seed);
			byte[] body = new DataOutputX().writeInt(c.key).writeIntBytes(seed).toByteArray();
			c.reply(code, lic == null ? body : lic.encrypt(body));
			c.cypher = level > 0 ? new CypherConf.Cypher(seed, level) : null;
			if (licenses != null) {
				new Thread(() -> pushLicences(c)).start();
			}
			while (true) {
				frame(in, c);
			}
		} catch (Exception e) {
			print("CLOSED pcode=" + c.pcode + " oid=" + c.oid + " " + e);
		} finally {
			c.closed = true;
			try {
				s.close();
			} catch (Exception ignore) {
			}
		}
	}

	static void frame(DataInputX in, Conn c) {
		byte type = in.readByte();
		byte code = in.readByte();
		long pcode = in.readLong();
		if (type == 10) {
			long licenseHash = in.readLong();
			print("ONEWAY pcode=" + pcode + " licenseHash=" + licenseHash + " " + describe(in.readIntBytes(64 << 20)));
			return;
		}
		int oid = in.readInt();
		int key = in.readInt();
		byte[] b = in.readIntBytes(64 << 20);
		if (code == -8) {
			MapValue req = (MapValue) new DataInputX(b).readValue();
			print("YARD_VERSION pcode=" + pcode + " oid=" + oid + " oname=" + req.getText("oname") + " -> " + yardVersion);
			MapValue reply = new MapValue();
			reply.put("yard_version", yardVersion);
			c.reply(-8, DataOutputX.toBytes(reply));
		} else if (code == -2) {
			long agentTime = new DataInputX(b).readLong();
			long now = System.currentTimeMillis();
			print("TIME_SYNC pcode=" + pcode + " oid=" + oid + " agent_time=" + agentTime + " server_time=" + now);
			c.reply(-2, new DataOutputX().writeLong(agentTime).writeLong(now).toByteArray());
		} else {
			int mask = c.cypher == null ? NetFlag.NONE : NetFlag.getSecureMask(code);
			b = mask == NetFlag.HIDE ? c.cypher.hide(b) : mask == NetFlag.ENCRYPT ? c.cypher.decrypt(b, 0, b.length) : b;
			print("PACK code=" + code + (key != c.key ? " WRONG_KEY" : "") + " " + describe(b));
		}
	}

	static String describe(byte[] b) {
		AbstractPack p;
		try {
			p = new DataInputX(b).readPack();
		} catch (RuntimeException e) {
			return "bytes=" + b.length + " (not a pack: " + e + ")";
		}
		String what;
		if (p instanceof TagCountPack) {
			TagCountPack t = (TagCountPack) p;
			what = "category=" + t.category + " tags=" + t.tags + " fields=" + t.fields;
		} else if (p instanceof ParamPack) {
			what = "id=" + ((ParamPack) p).id + " " + ((ParamPack) p).map;
		} else if (p instanceof EventPack) {
			what = "title=" + ((EventPack) p).title + " message=" + ((EventPack) p).message;
		} else if (p instanceof TextPack) {
			StringBuilder sb = new StringBuilder("records=");
			for (TextPack.TextRec r : ((TextPack) p).records) {
				sb.append(r.type).append(':').append(r.hash).append(':').append(r.text).append(' ');
			}
			what = sb.toString();
		} else if (p instanceof StatGeneralPack) {
			what = "id=" + ((StatGeneralPack) p).id + " columns=" + ((StatGeneralPack) p).columns.keySet();
		} else if (p instanceof CounterPack1) {
			what = "pack_dropped=" + ((CounterPack1) p).pack_dropped;
		} else if (p instanceof KubeNodePack) {
			what = "fields=" + ((KubeNodePack) p).fields;
		} else {
			what = "";
		}
		return "type=" + p.getPackType() + " " + p.getClass().getSimpleName() + " pcode=" + p.pcode + " oid=" + p.oid
				+ " onode=" + p.onode + " " + what;
	}

	static void pushLicences(Conn c) {
		long seen = -1;
		while (!c.closed) {
			long modified = licenses.lastModified();
			if (modified != seen) {
				seen = modified;
				Properties props = new Properties();
				try (InputStream in = new FileInputStream(licenses)) {
					props.load(in);
				} catch (Exception e) {
					print("LICENSES unreadable " + licenses + ": " + e);
				}
				MapValue map = new MapValue();
				for (String ns : props.stringPropertyNames()) {
					map.put(ns, props.getProperty(ns).trim());
				}
				ParamPack pack = new ParamPack();
				pack.put(ControlHandler.NS2LICENSE, map);
				byte[] b = DataOutputX.toBytes(pack);
				try {
					c.reply(c.cypher == null ? 0 : 2, c.cypher == null ? b : c.cypher.encrypt(b));
					print("PUSH pcode=" + c.pcode + " oid=" + c.oid + " ns2license=" + map);
				} catch (RuntimeException e) {
					return;
				}
			}
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
