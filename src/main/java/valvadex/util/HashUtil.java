package valvadex.util;

import java.nio.charset.StandardCharsets;

/** FNV-1a hashes over UTF-8 bytes: the same input gives the same hash in every process. */
public class HashUtil {
    /** 32-bit hash of a text; null gives 0. */
    public static int hash(String s) {
        if (s == null)
            return 0;
        int h = 0x811c9dc5;
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            h ^= b & 0xff;
            h *= 0x01000193;
        }
        return h;
    }

    /** 64-bit hash of the bytes. */
    public static long hash64(byte[] data) {
        long h = 0xcbf29ce484222325L;
        for (byte b : data) {
            h ^= b & 0xff;
            h *= 0x100000001b3L;
        }
        return h;
    }

    /** The licence hash sent in one-way frames: hash64 of the key's UTF-8 bytes. */
    public static long accessKeyHash64(String accessKey) {
        return hash64(accessKey.getBytes(StandardCharsets.UTF_8));
    }
}
