package valvadex.net;

/**
 * Security of a data frame by its code byte.
 */
public class NetFlag {
	private static final int NONE = 0;
	private static final int HIDE = 1;
	private static final int ENCRYPT = 2;

	public static int getSecureMask(byte code) {
		switch (code) {
			case 1:
				return HIDE;
			case 2:
				return ENCRYPT;
			default:
				return NONE;
		}
	}
}
