package valvadex.agent.model;

/**
 * Cumulative stall times in microseconds, the "total=" of a pressure file's "some" and "full"
 * lines.
 */
public class PressureValues {
    public long someTotal;
    public long fullTotal;

    /**
     * Parses the kernel's format, e.g. "some avg10=0.00 avg60=0.00 avg300=0.00 total=1234". A
     * missing "full" line (cpu.pressure before Linux 5.13) leaves fullTotal 0.
     */
    public static PressureValues parse(String text) {
        PressureValues pv = new PressureValues();
        for (String line : text.split("\n")) {
            int i = line.indexOf("total=");
            if (i < 0) continue;
            long total = Long.parseLong(line.substring(i + 6).trim());
            if (line.startsWith("some")) pv.someTotal = total;
            else if (line.startsWith("full")) pv.fullTotal = total;
        }
        return pv;
    }
}
