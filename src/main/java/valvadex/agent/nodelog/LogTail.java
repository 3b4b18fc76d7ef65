package valvadex.agent.nodelog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Remembers a read offset per file and returns only the complete lines written since the last
 * read. A file seen in the first pass starts at its end, one that appears later at its start; a
 * file that shrank starts over.
 */
public class LogTail {
    static final int MAX_READ = 1024 * 1024;

    private final HashMap<String, Long> offsets = new HashMap<String, Long>();
    private boolean firstPass = true;

    public List<String> readNewLines(File file) throws IOException {
        List<String> lines = new ArrayList<String>();
        String path = file.getPath();
        long length = file.length();
        Long offset = offsets.get(path);
        if (offset == null && firstPass) {
            offsets.put(path, length);
            return lines;
        }
        offset = offset == null ? 0L : offset;
        long from = length < offset ? 0 : offset;
        if (length == from) {
            offsets.put(path, from);
            return lines;
        }
        // at most MAX_READ per call; the rest is read on the next calls
        byte[] buf = new byte[(int) Math.min(length - from, MAX_READ)];
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(from);
            raf.readFully(buf);
        }
        int start = 0;
        for (int i = 0; i < buf.length; i++) {
            if (buf[i] == '\n') {
                int end = i > start && buf[i - 1] == '\r' ? i - 1 : i;
                lines.add(new String(buf, start, end - start, StandardCharsets.UTF_8));
                start = i + 1;
            }
        }
        if (start == 0 && buf.length == MAX_READ) {
            // a line longer than one read goes out in pieces instead of stopping the tail
            lines.add(new String(buf, StandardCharsets.UTF_8));
            start = buf.length;
        }
        // a partial last line waits for its newline
        offsets.put(path, from + start);
        return lines;
    }

    /**
     * Ends a pass: forgets the files that were not seen in it.
     */
    public void retain(Set<String> paths) {
        firstPass = false;
        offsets.keySet().retainAll(paths);
    }
}
