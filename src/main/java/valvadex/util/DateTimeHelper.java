package valvadex.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/** Formats epoch ms in the local time zone. */
public class DateTimeHelper {
    private final DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss.SSS")
            .withZone(ZoneId.systemDefault());

    /** For example "20240131 09:05:07.042". */
    public String datetime(long ms) {
        return format.format(Instant.ofEpochMilli(ms));
    }
}
