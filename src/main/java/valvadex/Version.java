package valvadex;

public class Version {
    private static final String DEFAULT_VERSION = "1.0.0";

    /** Implementation-Version from the jar manifest, else the built-in version. */
    public static String getAgentFullVersion() {
        String v = Version.class.getPackage().getImplementationVersion();
        return v == null ? DEFAULT_VERSION : v;
    }
}
