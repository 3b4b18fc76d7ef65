package valvadex.util;

import java.io.File;

public class JarUtil {
    /** The folder holding the class's jar, or its classes folder; the working folder if unknown. */
    public static String getJarLocation(Class<?> c) {
        try {
            File f = new File(c.getProtectionDomain().getCodeSource().getLocation().toURI());
            return (f.isFile() ? f.getParentFile() : f).getAbsolutePath();
        } catch (Exception e) {
            return new File(".").getAbsolutePath();
        }
    }
}
