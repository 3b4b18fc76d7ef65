/*
 * Runs a daemon loop that reads replies from the shared TCP session and routes them. Version
 * replies go back to the session, and time-sync replies adjust the server clock. Every other reply
 * passes the cypher checks and decoding, then is queued as a pack for ControlHandler.
 */
package valvadex.agent.net;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.CypherConf;
import valvadex.agent.control.ControlHandler;
import valvadex.io.DataInputX;
import valvadex.net.NetFlag;
import valvadex.util.ArrayUtil;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

public class Receiver extends Thread {

	TcpSession session = TcpSession.getInstance();

	Configure conf = Configure.getInstance();

	public Receiver() {
		setDaemon(true);
	}

	@Override
	public void run() {
		SecurityMaster.getInstance();
		while (true) {
			if (!session.isOpen()) {
				ThreadUtil.sleep(50);
				continue;
			}
			try {
				TcpReturn out = session.read();
				if (handleSessionMessage(session, out)) {
					continue;
				}
				// time sync reply: agent send time and server time
				if (out.code == -2) {
					DataInputX in = new DataInputX(out.data);
					long prevAgentTime = in.readLong();
					long serverTime = in.readLong();
					long now = System.currentTimeMillis();
					long turnaroundTime = now - prevAgentTime;
					// Only a fast round trip is trusted: sent at 1000 and received at 1150 gives
					// 150 ms and sets the server time, while a 250 ms reply is ignored.
					if (turnaroundTime < 200) {
						DateUtil.setServerTime(serverTime, 1);
					}
					continue;
				}
				if (conf.cypher_level > 0) {
					// With ciphering on, replies carrying another transfer key are dropped unread.
					if (out.transfer_key != CypherConf.TRANSFER_KEY) {
						continue;
					}
					switch (NetFlag.getSecureMask(out.code)) {
					case NetFlag.HIDE:
						if (CypherConf.cypher != null) {
							out.data = CypherConf.cypher.hide(out.data);
						}
						break;
					case NetFlag.ENCRYPT:
						if (CypherConf.cypher != null)
							out.data = CypherConf.cypher.decrypt(out.data, 0, out.data.length);
						break;
					default:
						break;
					}
				}

				if (ArrayUtil.isEmpty(out.data))
					continue;
				ControlHandler.getInstance().add(new DataInputX(out.data).readPack());

			} catch (Throwable t) {
				Logger.println("A116", 10, t.toString());
			}
		}
	}

	/**
	 * Returns true only when it consumed a -8 reply, so run skips the remaining routing for it.
	 */
	static boolean handleSessionMessage(TcpSession session, TcpReturn reply) {
		// yard version reply
		if (reply.code != -8) {
			return false;
		}
		session.receiveYardVersion(reply);
		return true;
	}

}
