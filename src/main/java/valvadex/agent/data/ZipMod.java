package valvadex.agent.data;

/**
 * A compression scheme for pack bodies, named on the wire by its id byte.
 */
public interface ZipMod {
	byte id();

	byte[] compress(byte[] bytes);
}
