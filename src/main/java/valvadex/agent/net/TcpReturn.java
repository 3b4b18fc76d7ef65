package valvadex.agent.net;

/**
 * One frame read from the collector: source byte, code byte, pcode, oid, transfer key and body,
 * tagged with the connection generation it was read under. The defaults (code 0, no data) are
 * what the shared empty reply carries, so they never look like a message.
 */
public class TcpReturn {
	public long generation;
	public byte source;
	public byte code;
	public long pcode;
	public int oid;
	public int transfer_key;
	public byte[] data;
}
