package valvadex.agent.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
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
		// PCODE 0 keeps the shared session closed for later tests that read the queue themselves
		conf.license = "";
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

	@Test
	void timeSyncAdoptsOnlyFastReplies() throws Exception {
		conf.time_sync_interval_ms = 0;
		peer.timeOffset = 3600000;
		try {
			// a reply after 300 ms round trip is ignored
			peer.replyDelay = 300;
			send(new ParamPack());
			assertNotNull(peer.next(x -> x.type() == 5));
			ThreadUtil.sleep(300);
			assertTrue(Math.abs(DateUtil.currentTime() - System.currentTimeMillis()) < 1000);

			peer.replyDelay = 0;
			send(new ParamPack());
			long end = System.currentTimeMillis() + 5000;
			while (Math.abs(DateUtil.currentTime() - System.currentTimeMillis() - 3600000) > 1000
					&& System.currentTimeMillis() < end) {
				ThreadUtil.sleep(50);
			}
			assertTrue(Math.abs(DateUtil.currentTime() - System.currentTimeMillis() - 3600000) <= 1000);
		} finally {
			conf.time_sync_interval_ms = 300000;
			peer.timeOffset = 0;
			DateUtil.setServerTime(System.currentTimeMillis(), 1);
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
			conf.net_send_max_bytes = 5 * 1024 * 1024;
		}
	}
}
