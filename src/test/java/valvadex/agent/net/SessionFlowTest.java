package valvadex.agent.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.confbase.ConfbaseClient;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.EventPack;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.TextPack;
import valvadex.lang.value.MapValue;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.ThreadUtil;

/**
 * The agent's own session (TcpRequestMgr, Senders, Receiver, TcpSession) against a loopback peer.
 */
class SessionFlowTest {
	static Configure conf = Configure.getInstance();
	static String host = conf.valvadex_server_host, license = conf.license;
	static int port = conf.valvadex_server_port, cypherLevel = conf.cypher_level;
	static TestPeer peer;

	@BeforeAll
	static void connect() throws Exception {
		peer = new TestPeer();
		MapValue licences = new MapValue();
		licences.put("team-a", "77-xyz");
		peer.licences = licences;
		conf.valvadex_server_host = "127.0.0.1";
		conf.valvadex_server_port = peer.port();
		conf.license = "7-abc";
		conf.cypher_level = 0;
		SecurityMaster.getInstance().reload();
		TcpRequestMgr.getInstance();
		TcpSession session = TcpSession.getInstance();
		// a session thread started by an earlier test may be in its reconnect back-off
		for (int i = 0; i < 20 && !session.isOpen(); i++) {
			ThreadUtil.sleep(100);
		}
		assertTrue(session.open());
	}

	@AfterAll
	static void disconnect() throws Exception {
		// shutdown stays on: the shared session's thread never reconnects (to a later test's peer)
		// and so never drains the queue later tests read themselves
		conf.shutdown = true;
		conf.valvadex_server_host = host;
		conf.valvadex_server_port = port;
		conf.license = license;
		conf.cypher_level = cypherLevel;
		SecurityMaster.getInstance().reload();
		TcpSession.getInstance().close();
		peer.close();
		// lets the Senders leave a pending queue wait before the next test queues anything
		ThreadUtil.sleep(1200);
	}

	static void send(ParamPack p) {
		DataPackSender.send(SecurityMaster.getInstance().OID, p.getPackType(), DataOutputX.toBytes(p));
	}

	@Test
	void bootPackReachesCollector() throws Exception {
		ParamPack boot = new ParamPack();
		boot.put("os.name", "linux");
		DataPackSender.sendBoot(boot);
		TestPeer.Frame f = peer.next(x -> x.type() == 5 && x.pack() instanceof ParamPack);
		ParamPack got = (ParamPack) f.pack();
		assertEquals(2, got.id);
		assertEquals(7L, got.pcode);
		assertEquals(SecurityMaster.getInstance().OID, got.oid);
		assertEquals("linux", got.map.getText("os.name"));
	}

	/**
	 * Sends packs (each preceded by a time-sync while time_sync_interval_ms is 0) until the agent
	 * clock is offset from the system clock by about offset ms; false after 10 seconds.
	 */
	static boolean syncTo(long offset) {
		long end = System.currentTimeMillis() + 10000;
		while (Math.abs(DateUtil.currentTime() - System.currentTimeMillis() - offset) > 1000) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			send(new ParamPack());
			ThreadUtil.sleep(100);
		}
		return true;
	}

	@Test
	void timeSyncAdoptsOnlyFastReplies() throws Exception {
		long saved = DateUtil.currentTime() - System.currentTimeMillis();
		long interval = conf.time_sync_interval_ms;
		MapValue licences = peer.licences;
		MapValue marked = new MapValue();
		marked.putAll(licences);
		marked.put("after-slow-sync", "1-x");
		// set before the interval, so every time-sync from here on is answered slowly
		peer.replyDelay = 300;
		peer.timeOffset = 3600000;
		peer.licences = marked;
		conf.time_sync_interval_ms = 0;
		try {
			// a reply after a 300 ms round trip is ignored; the licence push behind it shows it was read
			send(new ParamPack());
			long end = System.currentTimeMillis() + 10000;
			while (!ConfbaseClient.getInstance().ns2licenseMap.containsKey("after-slow-sync")
					&& System.currentTimeMillis() < end) {
				ThreadUtil.sleep(50);
			}
			assertTrue(ConfbaseClient.getInstance().ns2licenseMap.containsKey("after-slow-sync"));
			assertTrue(Math.abs(DateUtil.currentTime() - System.currentTimeMillis() - saved) < 1000);

			peer.replyDelay = 0;
			assertTrue(syncTo(3600000));
		} finally {
			peer.replyDelay = 0;
			peer.timeOffset = 0;
			peer.licences = licences;
			// replies are read in order, so once one without the offset is adopted no earlier one is left
			syncTo(0);
			conf.time_sync_interval_ms = interval;
			DateUtil.setServerTime(System.currentTimeMillis() + saved, 0);
		}
	}

	@Test
	void pushedLicenceRoutesNamespacePackAsOneWayFrame() throws Exception {
		// the peer pushed {team-a=77-xyz} through the control path at the handshake
		long end = System.currentTimeMillis() + 5000;
		while (ConfbaseClient.getInstance().ns2licenseMap.getText("team-a") == null && System.currentTimeMillis() < end) {
			ThreadUtil.sleep(50);
		}
		TagCountPack p = new TagCountPack();
		p.category = "kube_ns_probe";
		assertFalse(ProjectNamespaceHelper.getInstance().send("team-b", p));
		assertTrue(ProjectNamespaceHelper.getInstance().send("team-a", p));

		TestPeer.Frame f = peer.next(x -> x.type() == 10);
		assertEquals(77L, f.pcode());
		assertEquals(HashUtil.accessKeyHash64("77-xyz"), f.id());
		TagCountPack got = (TagCountPack) f.pack();
		assertEquals("kube_ns_probe", got.category);
		assertEquals(77L, got.pcode);
	}

	@Test
	void textRecordsAreBatchedOncePerHash() throws Exception {
		int ns = HashUtil.hash("ns-batch"), pod = HashUtil.hash("pod-batch");
		DataTextAgent.NAMESPACE.add(ns, "ns-batch");
		DataTextAgent.PODNAME.add(pod, "pod-batch");
		DataTextAgent.PODNAME.add(pod, "pod-batch-renamed");

		TestPeer.Frame f = peer.next(x -> x.type() == 5 && x.pack() instanceof TextPack
				&& ((TextPack) x.pack()).records.stream().anyMatch(r -> r.hash == ns));
		TextPack got = (TextPack) f.pack();
		assertEquals(1, got.records.stream().filter(r -> r.hash == ns && r.type == 12).count());
		assertEquals(1, got.records.stream().filter(r -> r.hash == pod && r.text.equals("pod-batch")).count());
		assertEquals(1, got.records.stream().filter(r -> r.hash == pod).count());
	}

	@Test
	void oversizedPackRaisesOverflowEvent() throws Exception {
		int max = conf.net_send_max_bytes;
		conf.net_send_max_bytes = 1000;
		try {
			ParamPack big = new ParamPack();
			big.put("blob", "x".repeat(2000));
			send(big);
			TestPeer.Frame f = peer.next(x -> x.type() == 5 && x.pack() instanceof EventPack);
			EventPack e = (EventPack) f.pack();
			assertEquals("NEW_OVERFLOW", e.title);
			assertEquals(7L, e.pcode);
			assertTrue(e.message.contains("PackType=3"), e.message);
		} finally {
			conf.net_send_max_bytes = max;
		}
	}
}
