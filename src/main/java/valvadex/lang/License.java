package valvadex.lang;

/**
 * Licence text is "<pcode in decimal>-<secret>".
 */
public class License {
	public static class Key {
		public long pcode;
	}

	/**
	 * Throws IllegalArgumentException for any other text.
	 */
	public static Key getKey(String license) {
		int dash = license == null ? -1 : license.indexOf('-');
		if (dash <= 0 || dash == license.length() - 1) {
			throw new IllegalArgumentException("invalid license");
		}
		Key key = new Key();
		try {
			key.pcode = Long.parseLong(license.substring(0, dash));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("invalid license", e);
		}
		return key;
	}
}
