package valvadex.io;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DataOutputXTest {

    @Test
    void decimalsAndBlobsRoundTripAcrossEveryWidth() {
        long[] values = { 0, 1, 128, 40000, 1L << 40 };
        DataOutputX out = new DataOutputX();
        for (long v : values) {
            out.writeDecimal(v);
        }
        byte[] b = out.toByteArray();
        // widths 0, 1, 2, 4, 8 plus one length byte each
        assertEquals(5 + 0 + 1 + 2 + 4 + 8, b.length);
        DataInputX in = new DataInputX(b);
        for (long v : values) {
            assertEquals(v, in.readDecimal());
        }
        assertEquals(0, in.available());

        int[] lengths = { 253, 254, 65535, 65536 };
        int[] prefixes = { 253, 0xff, 0xff, 0xfe };
        for (int i = 0; i < lengths.length; i++) {
            byte[] blob = new DataOutputX().writeBlob(new byte[lengths[i]]).toByteArray();
            assertEquals(prefixes[i], blob[0] & 0xff);
            assertEquals(lengths[i], new DataInputX(blob).readBlob().length);
        }
    }

    @Test
    void oversizedIntBytesThrowsDataIOException() {
        byte[] frame = new DataOutputX().writeIntBytes(new byte[10]).toByteArray();
        assertThrows(DataIOException.class, () -> new DataInputX(frame).readIntBytes(9));
        assertEquals(10, new DataInputX(frame).readIntBytes(10).length);
    }
}
