/*
 * Tests TcpSession against a loopback TestPeer by pointing the shared Configure singleton at the
 * peer's port and a licence. Each session is opened on a pool thread with a timeout, and the test
 * then checks what the peer recorded or replied. setUp and tearDown swap the host, port, licence
 * and cypher level and reload SecurityMaster after each change, so the values these tests set are
 * put back for later tests.
 */
package valvadex.agent.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.CypherConf;
import valvadex.agent.data.VersionedPodPack;
import valvadex.io.DataInputX;
import valvadex.lang.pack.TagCountPack;

class TcpSessionTest {
	/**
	 * JUnit builds a new instance for each test method by default, so these fields hold the
	 * configuration as it was before setUp overwrote it, and tearDown restores from them.
	 */
	Configure conf = Configure.getInstance();
	String host = conf.valvadex_server_host, license = conf.license;
	int port = conf.valvadex_server_port, cypherLevel = conf.cypher_level;
	TestPeer peer;

	@BeforeEach
	void setUp() throws Exception {
		peer = new TestPeer();
		conf.valvadex_server_host = "127.0.0.1";
		conf.valvadex_server_port = peer.port();
		// The licence is in the pcode-secret form, so the session has a project code to send, and
		// cypher level 0 leaves frames unencrypted.
		license("7-abc", 0);
	}

	@AfterEach
	void tearDown() throws Exception {
		peer.close();
		conf.valvadex_server_host = host;
		conf.valvadex_server_port = port;
		license(license, cypherLevel);
	}

	void license(String text, int cypherLevel) {
		conf.license = text;
		conf.cypher_level = cypherLevel;
		SecurityMaster.getInstance().reload();
	}

	TcpSession open() throws Exception {
		TcpSession s = new TcpSession();
		// open runs on another thread so that a handshake that never completes fails the test with
		// a TimeoutException after 10 seconds instead of blocking it.
		assertTrue(CompletableFuture.supplyAsync(s::open).get(10, TimeUnit.SECONDS));
		return s;
	}

	@Test
	void yardVersionPicksEnrichedOrLegacyPodBytes() throws Exception {
		// The peer reports this string as yard_version in its -8 reply; 3.1.9 must get the
		// enriched pod and 3.1.8 the legacy bundle.
		for (String version : new String[] { "3.1.9", "3.1.8" }) {
			peer.yardVersion = version;
			TcpSession s = open();
			// the -8 reply is consumed by the Receiver's own rule
			TcpReturn reply = s.read();
			assertTrue(Receiver.handleSessionMessage(s, reply));

			VersionedPodPack pod = new VersionedPodPack();
			pod.category = "kube_pod";
			pod.putTag("containerIds", "c1");
			// The bundle is captured before the later putTag calls, so the legacy form has
			// containerIds c1 and no version tag, while the current tags have c1,c2 plus the
			// version tag.
			pod.captureLegacyBundle();
			pod.putTag("pod_container_enrichment_version", 1);
			pod.putTag("containerIds", "c1,c2");
			TcpRequestMgr mgr = new TcpRequestMgr(conf);
			assertTrue(mgr.tryAddPod((byte) 0, true, pod, 7, 0L));
			TcpRequestMgr.Data d = mgr.queue.get(0);
			int len = s.sendQueued(d);

			// The handshake is also recorded with type 5, but it carries its own negative code, so
			// code 0 singles out the pod frame.
			TestPeer.Frame f = peer.next(x -> x.type() == 5 && x.code() == 0);
			// sendQueued returns the number of body bytes written, which must equal what the peer
			// read.
			assertEquals(f.body().length, len);
			TagCountPack sent = (TagCountPack) f.pack();
			assertEquals(version.equals("3.1.9"), sent.tags.containsKey("pod_container_enrichment_version"), version);
			assertEquals(version.equals("3.1.9") ? "c1,c2" : "c1", sent.getTagString("containerIds"), version);
			s.close();
		}
	}

	@Test
	void cypherLevelEncryptsHandshakeAndHidesOrEncryptsFrames() throws Exception {
		// level 256 sends key bytes {1, 32, 0, 0}, which the peer reads back as the level
		license("7-abc", 256);
		try {
			TcpSession s = open();
			// The peer decrypts the hello with a cypher built from the licence and level 256, so
			// reading "hello" back shows the handshake body was encrypted with that licence.
			TestPeer.Frame hello = peer.next(x -> x.code() == -3);
			assertEquals("hello", new DataInputX(hello.body()).readText());
			// KEY comes from the peer's reply body, so the session has taken its transfer key from
			// the handshake.
			assertEquals(TestPeer.KEY, CypherConf.TRANSFER_KEY);

			byte[] body = "payload".getBytes();
			// The peer records a frame's flag as its code; flag 1 frames are undone with hide and
			// flag 2 frames with decrypt, both using the seed cypher the peer built.
			for (byte flag : new byte[] { 1, 2 }) {
				TcpRequestMgr.Data d = new TcpRequestMgr.Data();
				d.flag = flag;
				d.pack = body;
				d.flush = true;
				s.sendQueued(d);
				TestPeer.Frame f = peer.next(x -> x.code() == flag);
				assertFalse(new String(f.body()).contains("payload"));
				byte[] plain = flag == 1 ? peer.cypher.hide(f.body()) : peer.cypher.decrypt(f.body(), 0, f.body().length);
				assertArrayEquals(body, plain);
			}
			s.close();
		} finally {
			// Clears the static cypher even when an assertion fails, so later tests do not start
			// with an encrypting session.
			CypherConf.cypher = null;
		}
	}

	@Test
	void handshakeErrorsKeepTheSessionClosed() throws Exception {
		// licence text that is not "pcode-secret": PCODE 0, no connection is even tried
		license("abc", 0);
		assertEquals(0, SecurityMaster.getInstance().PCODE);
		TcpSession s = new TcpSession();
		// With PCODE 0, open returns false before any connection, which the empty accepted list
		// confirms.
		assertFalse(s.open());
		assertTrue(peer.accepted.isEmpty());

		// a reply for another project ends the attempt
		license("7-abc", 0);
		// The peer answers with pcode + 1, so the reply names a different project and open must
		// give up and leave the session closed.
		peer.pcodeDelta = 1;
		assertFalse(CompletableFuture.supplyAsync(s::open).get(10, TimeUnit.SECONDS));
		assertFalse(s.isOpen());
	}
}
