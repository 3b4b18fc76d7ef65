package valvadex.net;

/**
 * Security of a data frame by its code byte.
 */
public class NetFlag {
	public static final int NONE = 0;
	public static final int HIDE = 1;
	public static final int ENCRYPT = 2;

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
