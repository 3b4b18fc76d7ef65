package valvadex.agent;

import java.net.InetAddress;

import valvadex.agent.conf.CypherConf;
import valvadex.io.DataInputX;
import valvadex.lang.License;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.HashUtil;

/**
 * The agent's identity on the wire. PCODE comes from the license setting (0 keeps the session
 * closed); ONAME, OID and IP are decided at connect. cypher, keyed by the licence, encrypts the
 * handshake when cypher_level is above 0.
 */
public class SecurityMaster {
	private static SecurityMaster instance;

	public synchronized static SecurityMaster getInstance() {
		if (instance == null) {
			instance = new SecurityMaster();
			ConfObserver.add("SecurityMaster", new Runnable() {
				@Override
				public void run() {
					instance.reload();
				}
			});
		}
		return instance;
	}

	public volatile long PCODE;
	public volatile int OID;
	public volatile String ONAME;
	public volatile int IP;
	public volatile CypherConf.Cypher cypher;

	private SecurityMaster() {
		reload();
	}

	/**
	 * Re-reads license and cypher_level. A licence that is not "pcode-secret" leaves PCODE 0.
	 */
	public synchronized void reload() {
		Configure conf = Configure.getInstance();
		String license = conf.license == null ? "" : conf.license.trim();
		long pcode = 0;
		if (license.length() > 0) {
			try {
				pcode = License.getKey(license).pcode;
			} catch (RuntimeException e) {
				Logger.println("SecurityMaster", 10, "invalid license", e);
			}
		}
		cypher = pcode != 0 && conf.cypher_level > 0 ? new CypherConf.Cypher(license, conf.cypher_level) : null;
		PCODE = pcode;
	}

	/**
	 * ONAME is the node name (the local address when there is none), OID its hash and IP the
	 * local IPv4 address the session connected from. oname and oid also go to the system
	 * properties the boot pack copies.
	 */
	public void decideAgentOnameOid(String localAddr) {
		String name = Configure.getNodeName();
		ONAME = name == null || name.isEmpty() ? localAddr : name;
		OID = HashUtil.hash(ONAME);
		try {
			byte[] a = InetAddress.getByName(localAddr).getAddress();
			IP = a.length == 4 ? DataInputX.toInt(a, 0) : 0;
		} catch (Exception e) {
			IP = 0;
		}
		System.setProperty("valvadex.oname", ONAME);
		System.setProperty("valvadex.oid", Integer.toString(OID));
	}
}
