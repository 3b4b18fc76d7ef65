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
        byte[] buf = new byte[(int) Math.min(length - from, Integer.MAX_VALUE)];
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
