/*
 * Runs a daemon loop that moves requests from TcpRequestMgr onto the shared TCP session, taking
 * the offline buffer before the live queue. It also sends a time-sync request on start and after
 * each interval, and Receiver handles the reply. Sent bytes and pack counts accumulate in the
 * manager until logSelf resets them.
 */
package valvadex.agent.net;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.exception.ExceptionAlert;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.EventPack;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

public class Sender extends Thread {
	/**
	 * Static, so both Sender threads share one timestamp; whichever thread first sees the interval
	 * elapsed sends the sync and moves the timestamp forward for both.
	 */
	static long last_time_sync = 0;

	Configure conf = Configure.getInstance();

	public Sender() {
		setDaemon(true);
	}

	@Override
	public void run() {
		SecurityMaster secu = SecurityMaster.getInstance();
		TcpRequestMgr mgr = TcpRequestMgr.getInstance();
		TcpSession tcpSession = TcpSession.getInstance();

		tcpSession.send(secu.OID, (byte) -2, true, DataOutputX.toBytes(DateUtil.currentTime()));
		int cypher_level = conf.cypher_level;
		while (true) {
			if (!tcpSession.isOpen()) {
				ThreadUtil.sleep(100);
				continue;
			}
			// data buffered after a full queue goes out first
			TcpRequestMgr.Data data = mgr.offlineBuffer.poll(System.currentTimeMillis());
			if (data == null) {
				// Waits up to 1000 ms, then loops again so the session-open check is repeated.
				data = mgr.queue.get(1000);
				if (data == null)
					continue;
			}

			// A changed cypher_level closes the session so it reconnects under the new level; the
			// pack goes back to the queue.
			if (cypher_level != conf.cypher_level) {
				cypher_level = conf.cypher_level;
				tcpSession.close();
				mgr.queue.put1(data);
				continue;
			}
			int len = 0;
			try {
				long now = System.currentTimeMillis();
				// With a 60000 ms interval, the first pass sees last_time_sync 0 and syncs at
				// once, then again only after 60 seconds.
				if (now > last_time_sync + conf.time_sync_interval_ms) {
					last_time_sync = now;
					tcpSession.send(secu.OID, (byte) -2, true, DataOutputX.toBytes(DateUtil.currentTime()));
				}

				len = tcpSession.sendQueued(data);

				// Flag 4 sends skip both the size check and the counters.
				if (data.flag == 4) {
					continue;
				}

				// The pack has already been sent by this point; an oversized one raises a
				// NEW_OVERFLOW alert and is left out of the byte and pack counters.
				if (len > conf.net_send_max_bytes) {
					String message = "Too big data - pcode=" + data.pcode
							+ "; +oid=" + data.oid + ";PackType=" + data.packType + ";len=" + len + ";";
					ExceptionAlert.getInstance().alert("NEW_OVERFLOW", message);
					continue;
				}
				// Both Sender threads count into the same manager.
				synchronized (mgr) {
					mgr.sendBytes += len;
					mgr.sendPack += 1;
				}

			} catch (Throwable t) {
				Logger.println("A117", 10, t);
			}
		}
	}

	@SuppressWarnings("unused")
	private void errorOverflow(int oid, String message) {
		EventPack e = new EventPack();
		e.level = 30;
		e.time = DateUtil.currentTime();
		e.pcode = SecurityMaster.getInstance().PCODE;
		e.oid = oid;
		e.status = 2;
		e.title = "NEW_OVERFLOW";
		e.message = message;
		e.setUuid();
		DataPackSender.send(e.oid, e.getPackType(), DataOutputX.toBytes(e));
	}
}
