package valvadex.util;

public class ArrayUtil {
    /** True for null or an empty array. */
    public static boolean isEmpty(byte[] b) {
        return b == null || b.length == 0;
    }
}
