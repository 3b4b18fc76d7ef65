/*
 * Compresses repeated text with DefaultZipMod and checks that the output is gzip which decodes
 * back byte for byte at under a tenth of the input size.
 */
package valvadex.agent.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

class DefaultZipModTest {
	@Test
	void compressesToGzipThatInflatesBack() throws Exception {
		byte[] text = "kube_pod namespace=default pod=web-0 ".repeat(200).getBytes();
		ZipMod zip = new DefaultZipMod();
		byte[] packed = zip.compress(text);
		// Two hundred repeats of one phrase compress far better than tenfold.
		assertTrue(packed.length < text.length / 10);
		assertArrayEquals(text, new GZIPInputStream(new ByteArrayInputStream(packed)).readAllBytes());
	}
}
