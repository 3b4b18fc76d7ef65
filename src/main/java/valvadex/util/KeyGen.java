package valvadex.util;

import java.util.Random;

/** Process-wide random source for ids and keys. */
public class KeyGen {
    private static final Random random = new Random();

    public static void setSeed(long seed) {
        random.setSeed(seed);
    }
}
