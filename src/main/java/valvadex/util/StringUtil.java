/*
 * Static null-tolerant string helpers. isEmpty treats null and zero-length alike, and the case
 * helpers return null or empty input unchanged, otherwise changing only the first character.
 */
package valvadex.util;

public class StringUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** Replaces every occurrence; replace("250m", "m", "") gives "250". Null stays null. */
    public static String replace(String s, String from, String to) {
        // String.replace matches literal text, not a regular expression, so a "." matches only a
        // dot.
        return s == null ? null : s.replace(from, to);
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /** "ReplicaSet" gives "replicaSet". */
    public static String lowerFirst(String s) {
        return isEmpty(s) ? s : Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    /** "replicaSet" gives "ReplicaSet". */
    public static String upperFirst(String s) {
        return isEmpty(s) ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
