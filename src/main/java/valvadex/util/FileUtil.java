package valvadex.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtil {
    /** Closes quietly; null is ignored and any failure is swallowed. */
    public static void close(AutoCloseable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (Exception e) {
        }
    }

    /** The whole file, or null when it does not exist or cannot be read. */
    public static byte[] readAll(File file) throws IOException {
        if (file == null || !file.canRead())
            return null;
        return Files.readAllBytes(file.toPath());
    }
}
