package valvadex.util;

public class IPUtil {
    /** Dotted form of a big-endian IPv4 int: 0x7f000001 gives "127.0.0.1". */
    public static String toString(int ip) {
        return ((ip >>> 24) & 0xff) + "." + ((ip >>> 16) & 0xff) + "." + ((ip >>> 8) & 0xff) + "." + (ip & 0xff);
    }
}
