package valvadex.util;

/** Wraps text in ANSI colour codes for console logs. */
public class AnsiPrint {
    private static final String RESET = "\033[0m";

    public static String green(String s) {
        return "\033[32m" + s + RESET;
    }

    public static String yellow(String s) {
        return "\033[33m" + s + RESET;
    }
}
