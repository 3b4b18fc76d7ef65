package valvadex.agent.conf;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.io.DataInputX;

/**
 * Session cipher state. The handshake reply body is [int transfer key][int-length session seed];
 * with cypher_level above 0 it arrives encrypted with the licence cipher (SecurityMaster.cypher)
 * and the seed keys the session cipher.
 */
public class CypherConf {
	public static volatile int TRANSFER_KEY = 0;
	public static volatile Cypher cypher = null;

	public static void updateNetCypherKey(byte[] reply) {
		int level = Configure.getInstance().cypher_level;
		if (level > 0) {
			reply = SecurityMaster.getInstance().cypher.decrypt(reply, 0, reply.length);
		}
		DataInputX in = new DataInputX(reply);
		int key = in.readInt();
		byte[] seed = in.readIntBytes(1024);
		cypher = level > 0 ? new Cypher(seed, level) : null;
		TRANSFER_KEY = key;
	}

	/**
	 * AES/CBC keyed by the first 16, 24 or 32 bytes (cypher_level 128, 192, 256 or more) of the
	 * SHA-256 of a seed. encrypt puts a random 16-byte IV in front. hide is a light XOR with the
	 * key, its own inverse.
	 */
	public static class Cypher {
		private final SecretKeySpec key;
		private final byte[] mask;
		private static final SecureRandom random = new SecureRandom();

		public Cypher(byte[] seed, int level) {
			try {
				byte[] d = MessageDigest.getInstance("SHA-256").digest(seed);
				mask = Arrays.copyOf(d, level >= 256 ? 32 : level >= 192 ? 24 : 16);
				key = new SecretKeySpec(mask, "AES");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		public Cypher(String seed, int level) {
			this(seed.getBytes(StandardCharsets.UTF_8), level);
		}

		public byte[] hide(byte[] b) {
			byte[] out = new byte[b.length];
			for (int i = 0; i < b.length; i++) {
				out[i] = (byte) (b[i] ^ mask[i % mask.length]);
			}
			return out;
		}

		public byte[] encrypt(byte[] b) {
			try {
				byte[] iv = new byte[16];
				random.nextBytes(iv);
				Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
				c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
				byte[] body = c.doFinal(b);
				byte[] out = Arrays.copyOf(iv, 16 + body.length);
				System.arraycopy(body, 0, out, 16, body.length);
				return out;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		public byte[] decrypt(byte[] b, int off, int len) {
			try {
				Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
				c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(b, off, 16));
				return c.doFinal(b, off + 16, len - 16);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
