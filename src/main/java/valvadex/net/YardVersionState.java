/*
 * Tracks one outstanding version query and remembers whether the matching reply reports a new
 * enough version. begin records the request identifiers and start time and marks the request
 * pending; accept takes only a matching reply, parses it with a bounded reader and sets the
 * supported flag that supports reports for the recorded project. All state is guarded by the
 * object's monitor, and a reply with nothing pending is ignored.
 */
package valvadex.net;

import java.nio.charset.StandardCharsets;
import java.util.function.LongSupplier;

import valvadex.io.DataInputX;
import valvadex.lang.value.Value;

public final class YardVersionState {
    private final LongSupplier nanoTime;
    private boolean supported;
    private boolean pending;
    /**
     * Ten seconds, measured with the injected clock from begin to accept.
     */
    private static final long RESPONSE_TIMEOUT_NANOS = 10000000000L;
    private long requestedAt;
    private long generation;
    private long project;
    private int oid;
    private int transferKey;

    public YardVersionState(LongSupplier nanoTime) {
        this.nanoTime = nanoTime;
    }

    public synchronized void begin(long generation, long project, int oid, int transferKey) {
        this.generation = generation;
        this.project = project;
        this.oid = oid;
        this.transferKey = transferKey;
        this.supported = false;
        this.pending = true;
        this.requestedAt = nanoTime.getAsLong();
    }

    public synchronized void reset() {
        pending = false;
        supported = false;
    }

    public synchronized void accept(long generation, byte source, long project, int oid, int transferKey, byte[] bytes) {
        // All identifiers and the source byte must match the last begin call; anything else leaves
        // the pending request untouched.
        if (!pending || this.generation != generation || source != 3
                || this.project != project || this.oid != oid || this.transferKey != transferKey) {
            return;
        }
        // A matching reply ends the wait even when it is late or malformed, so a second copy of it
        // is ignored.
        pending = false;
        supported = false;
        if (nanoTime.getAsLong() - requestedAt >= RESPONSE_TIMEOUT_NANOS) {
            return;
        }
        try {
            supported = atLeastMinimum(new ReplyInput(bytes).readVersion());
        } catch (RuntimeException invalid) {
            // a malformed reply leaves the version unsupported
        }
    }

    // Bounded reader that walks the reply map and extracts only the "yard_version" text value.
    private static final class ReplyInput extends DataInputX {
        private static final int MAX_REPLY_BYTES = 64 * 1024;
        private static final int MAX_VERSION_BYTES = 128;
        private static final int MAX_DEPTH = 16;
        private static final int MAX_COUNT = 1024;

        /**
         * An oversized array is refused before any byte is read; the check can only come after
         * super.
         */
        ReplyInput(byte[] bytes) {
            super(bytes);
            if (bytes.length > MAX_REPLY_BYTES) {
                throw new IllegalArgumentException("oversized version reply");
            }
        }

        String readVersion() {
            if (readByte() != Value.MAP) {
                throw new IllegalArgumentException("version reply is not a map");
            }
            String version = readMap(1, true);
            // Leftover bytes after the top-level map fail the whole reply, so the map must span
            // the buffer exactly.
            if (available() != 0) {
                throw new IllegalArgumentException("trailing version reply bytes");
            }
            return version;
        }

        private String readMap(int depth, boolean root) {
            // Counts above the bytes left divided by two are rejected, treating each entry as at
            // least two bytes.
            int count = count(readDecimal(), 2);
            String version = null;
            for (int i = 0; i < count; i++) {
                boolean wanted = false;
                if (root) {
                    // Root keys are decoded as UTF-8 text while nested keys are skipped unread. If
                    // yard_version repeats, the last value wins, and a non-text value under it
                    // yields null.
                    wanted = "yard_version".equals(text(MAX_REPLY_BYTES));
                } else {
                    skip(blobLength());
                }
                String value = value(depth + 1, wanted);
                if (wanted) {
                    version = value;
                }
            }
            return version;
        }

        // Skips one typed value; returns the text only when it is the wanted version.
        private String value(int depth, boolean wanted) {
            // Depth grows by one per map or list level: the root's values sit at depth 2 and a
            // nested map's values one deeper, so more than 16 levels fail.
            if (depth > MAX_DEPTH) {
                throw new IllegalArgumentException("version reply nesting");
            }
            switch (readByte()) {
                case Value.NULL:
                    return null;
                case Value.BOOLEAN:
                    skip(1);
                    return null;
                case Value.LONG:
                    readDecimal();
                    return null;
                case 21:
                case Value.FLOAT:
                case 51:
                case 61:
                    skip(4);
                    return null;
                case 22:
                case 40:
                    skip(8);
                    return null;
                case 45:
                case 46:
                    skip(28);
                    return null;
                case Value.TEXT:
                    if (wanted) {
                        // Only the wanted text is turned into a string, capped at 128 bytes; every
                        // other text is skipped by its length.
                        return text(MAX_VERSION_BYTES);
                    }
                    skip(blobLength());
                    return null;
                case 60:
                    skip(blobLength());
                    return null;
                case Value.LIST:
                    int entries = count(readDecimal(), 1);
                    for (int i = 0; i < entries; i++) {
                        value(depth + 1, false);
                    }
                    return null;
                case 71:
                case 72:
                    // The short count is checked against four bytes per element before the
                    // multiply, so the product cannot exceed the bytes left.
                    skip(count(readShort(), 4) * 4);
                    return null;
                case 73:
                    int strings = count(readShort(), 1);
                    for (int i = 0; i < strings; i++) {
                        skip(blobLength());
                    }
                    return null;
                case 74:
                case 75:
                    skip(count(readShort(), 8) * 8);
                    return null;
                case Value.MAP:
                    readMap(depth, false);
                    return null;
                case 81:
                    // Each tagged entry is at least five bytes: the four bytes skipped below plus
                    // a value type byte.
                    int tagCount = count(readDecimal(), 5);
                    for (int i = 0; i < tagCount; i++) {
                        skip(4);
                        value(depth + 1, false);
                    }
                    return null;
                case 82:
                    byte mode = readByte();
                    // Mode 1 carries a decimal and twenty more bytes, mode 0 carries nothing, and
                    // any other mode fails the reply.
                    if (mode == 1) {
                        readDecimal();
                        skip(20);
                    } else if (mode != 0) {
                        throw new IllegalArgumentException("invalid metric mode");
                    }
                    return null;
                default:
                    throw new IllegalArgumentException("unknown reply value type");
            }
        }

        private int count(long count, int minimumBytes) {
            // Example: with 10 bytes left and minimumBytes 4, counts above 2 are rejected, as are
            // negatives and counts over 1024.
            if (count < 0 || count > MAX_COUNT || count > available() / minimumBytes) {
                throw new IllegalArgumentException("invalid reply count");
            }
            return (int) count;
        }

        private int blobLength() {
            int prefix = readUnsignedByte();
            // A first byte of 0xfe means a four-byte length follows and 0xff a two-byte unsigned
            // length; any other value is itself the length, from 0 to 253.
            int length = prefix == 0xfe ? readInt() : prefix == 0xff ? readUnsignedShort() : prefix;
            checkLength(length);
            return length;
        }

        private String text(int maximum) {
            int length = blobLength();
            if (length > maximum) {
                throw new IllegalArgumentException("oversized version text");
            }
            return new String(read(length), StandardCharsets.UTF_8);
        }

        private void checkLength(int length) {
            if (length < 0 || length > available()) {
                throw new IllegalArgumentException("invalid reply length");
            }
        }

        private void skip(int length) {
            checkLength(length);
            if (skipBytes(length) != length) {
                throw new IllegalArgumentException("truncated reply");
            }
        }

        @Override
        public byte[] read(int length) {
            checkLength(length);
            return super.read(length);
        }
    }

    // True when the dotted version is at least 3.1.9.
    private static boolean atLeastMinimum(String version) {
        // The pattern demands at least three numeric parts, so "3.2" is rejected outright; parts
        // beyond the third are compared against 0.
        if (version == null || !version.matches("[0-9]+([.][0-9]+){2,}")) {
            return false;
        }
        String[] parts = version.split("[.]");
        int[] minimum = {3, 1, 9};
        int comparison = 0;
        try {
            for (int i = 0; i < parts.length; i++) {
                int value = Integer.parseInt(parts[i]);
                int required = i < minimum.length ? minimum[i] : 0;
                if (comparison == 0) {
                    comparison = Integer.compare(value, required);
                }
            }
        } catch (NumberFormatException overflow) {
            return false;
        }
        return comparison >= 0;
    }

    public synchronized boolean supports(long pcode) {
        return supported && pcode == project;
    }
}
