/*
 * Sends agent packs to the collector through the TcpRequestMgr singleton, choosing a one-byte flag
 * for each pack from the configured encrypt_level. Most methods first stamp the pack with the
 * agent's own pcode and oid from SecurityMaster. The network-edge and pod paths live in small
 * nested helpers that take the manager as a Supplier and report acceptance as a boolean. The other
 * methods return nothing.
 */
package valvadex.agent.data;

import java.util.function.Supplier;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.EventPack;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.DateUtil;

public class DataPackSender {
	/**
	 * Both singletons are read once, when the class loads, and every send method below shares
	 * them.
	 */
	static SecurityMaster secuMaster = SecurityMaster.getInstance();
	private static Configure conf = Configure.getInstance();

	/**
	 * Passes this agent's pcode, oid and onode as the identity an edge pack must match, plus a
	 * deferred lookup of the manager.
	 */
	public static boolean trySendNetworkEdge(TagCountPack pack) {
		return NetworkEdgeQueue.trySend(
				pack,
				secuMaster.PCODE,
				secuMaster.OID,
				conf.ONODE,
				conf.encrypt_level,
				TcpRequestMgr::getInstance
		);
	}

	static final class NetworkEdgeQueue {
		// Only network edge packs that belong to this agent are queued
		static boolean trySend(
				TagCountPack pack,
				long pcode,
				int oid,
				int onode,
				int encryptLevel,
				Supplier<TcpRequestMgr> requests
		) {
			// A null pack, another category, or a pack from a different pcode, oid or onode
			// returns false before the supplier is called, so nothing is queued.
			if (pack == null
					|| !"kube_network_edge_v1alpha1".equals(pack.category)
					|| pack.pcode != pcode
					|| pack.oid != oid
					|| pack.onode != onode) {
				return false;
			}
			byte flag;
			// Maps encrypt_level 1 to flag 0 and 2 to flag 1, and any other level, for example 0
			// or 3, to flag 2.
			switch (encryptLevel) {
			case 1:
				flag = (byte) 0;
				break;
			case 2:
				flag = (byte) 1;
				break;
			default:
				flag = (byte) 2;
				break;
			}
			byte[] bytes = DataOutputX.toBytes(pack);
			// The result is whatever tryAdd reports, so a full or refusing manager shows up as
			// false to the caller.
			return requests.get().tryAdd(
					flag,
					true,
					oid,
					pack.getPackType(),
					bytes
			);
		}
	}

	public static boolean sendPod(VersionedPodPack pod) {
		return PodQueue.trySend(
				pod,
				conf.encrypt_level,
				TcpRequestMgr::getInstance
		);
	}

	static final class PodQueue {
		static boolean trySend(
				VersionedPodPack pod,
				int encryptLevel,
				Supplier<TcpRequestMgr> requests
		) {
			// Uses the same level-to-flag mapping as the network-edge path: 1 gives 0, 2 gives 1,
			// anything else gives 2.
			byte flag = encryptLevel == 1 ? (byte) 0 :
					encryptLevel == 2 ? (byte) 1 :
					(byte) 2;
			// The null check short-circuits, so a null pod returns false without fetching the
			// manager. The pod's own pcode is the target, with an access key hash of 0.
			return pod != null && requests.get().tryAddPod(flag, true, pod, pod.pcode, 0L);
		}
	}

	public static void send(int oid, short packType, byte data[]) {
		// Null data is dropped silently. The oid and packType are sent exactly as given, with no
		// identity stamping.
		if (data == null) {
			return;
		}
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add((byte) 0, true, oid, packType, data);
			break;
		case 2:
			TcpRequestMgr.getInstance().add((byte) 1, true, oid, packType, data);
			break;
		default:
			TcpRequestMgr.getInstance().add((byte) 2, true, oid, packType, data);
			break;
		}
		
	}
	/**
	 * Overwrites pcode and oid on the caller's pack. Here encrypt_level 1 gives flag 1 and every
	 * other level gives flag 2.
	 */
	public static void sendResponse(ParamPack pack) {
		pack.pcode = secuMaster.PCODE;
		pack.oid = secuMaster.OID; 
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add((byte) 1, true, pack.oid, pack.getPackType(), DataOutputX.toBytes(pack));
			break;
		case 2:
			TcpRequestMgr.getInstance().add((byte) 2, true, pack.oid, pack.getPackType(), DataOutputX.toBytes(pack));
			break;
		default:
			TcpRequestMgr.getInstance().add((byte) 2, true, pack.oid, pack.getPackType(), DataOutputX.toBytes(pack));
			break;
		}
	}
	
	/**
	 * Stamps the agent identity like sendResponse and uses the same mapping: level 1 gives flag 1,
	 * anything else gives 2.
	 */
	public static void sendResponseHide(ParamPack pack) {
		pack.pcode = secuMaster.PCODE;
		pack.oid = secuMaster.OID; 
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add((byte) 1, true, pack.oid, pack.getPackType(), DataOutputX.toBytes(pack));
			break;
		case 2:
		default:
			TcpRequestMgr.getInstance().add((byte) 2, true, pack.oid, pack.getPackType(), DataOutputX.toBytes(pack));
			break;
		}
	}
	
	public static void sendBoot(ParamPack pack) {
		// Boot packs always carry id 2 and the current time, set before serialization so they
		// reach the wire.
		pack.id=2;
		pack.pcode = secuMaster.PCODE;
		pack.oid = secuMaster.OID;
		pack.time=DateUtil.currentTime(); 
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add((byte) 1, true, pack.oid, pack.getPackType(), DataOutputX.toBytes(pack));
			break;
		case 2:
		default:
			TcpRequestMgr.getInstance().add((byte) 2, true, pack.oid, pack.getPackType(), DataOutputX.toBytes(pack));
			break;
		}
	} 
	
	public static void send(EventPack pack) {
		// Fills in identity, time, onode and a uuid on the caller's event before it is optionally
		// logged and serialized.
		if(pack ==null) { return; }
		pack.pcode = secuMaster.PCODE;
		pack.oid = secuMaster.OID;
		pack.time=DateUtil.currentTime(); 
		pack.onode = conf.ONODE;
		pack.setUuid();
		
		if (Configure.getInstance().debug) {
			Logger.info("EVENT",pack.toString());
		}
		
		switch (conf.encrypt_level) {
		case 1:
			TcpRequestMgr.getInstance().add((byte) 1, true, pack.oid, pack.getPackType(), DataOutputX.toBytes(pack));
			break;
		case 2:
			TcpRequestMgr.getInstance().add((byte) 2, true, pack.oid, pack.getPackType(), DataOutputX.toBytes(pack));
			break;
		default:
			TcpRequestMgr.getInstance().add((byte) 2, true, pack.oid, pack.getPackType(), DataOutputX.toBytes(pack));
			break;
		}
	}
	 
	public static void sendOneway(long pcode, short packType, byte[] bytes, long accessKeyHash) {
		// Always uses flag 4, whatever the encrypt level, and carries the caller's pcode and
		// access key hash. This is the same flag the namespace routing in ProjectNamespaceHelper
		// uses.
		TcpRequestMgr.getInstance().add((byte) 4, true, pcode, packType, bytes, accessKeyHash);
	}

}
