// Stand-in for the string helper of the private tellelio.common library, which is not available
// here. Signatures and encodings are HMAC-SHA256 values, written as lowercase hex, computed for
// real from the arguments and the seed bytes given to the constructor, so they are the same on
// every run. decode() decodes nothing: it hands its input on unchanged.
package tellelio.common;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AppHelper {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private final byte[] seed;

	public AppHelper(byte[] seed) {
		this.seed = seed.clone();
	}

	// No decoder: the string comes back as given.
	public String decode(String s, int offset) {
		return s;
	}

	// Keyed with the seed read from offset on, wrapping at its end.
	public String encode(String s, int offset) {
		byte[] key = new byte[seed.length];
		for (int i = 0; i < key.length; i++)
			key[i] = seed[(offset + i) % seed.length];
		return mac(key, s);
	}

	// Keyed with key (null counts as empty), preceded by the whole seed when withSeed is true.
	public String encodeWith(String data, String key, boolean withSeed) {
		byte[] keyBytes = (key == null ? "" : key).getBytes(UTF8);
		byte[] macKey = new byte[(withSeed ? seed.length : 0) + keyBytes.length];
		if (withSeed)
			System.arraycopy(seed, 0, macKey, 0, seed.length);
		System.arraycopy(keyBytes, 0, macKey, macKey.length - keyBytes.length, keyBytes.length);
		return mac(macKey, data);
	}

	// The same value as encodeWith(data, key, withSeed): a server holding key can check it.
	public String computeSignature(String key, String data, boolean withSeed) {
		return encodeWith(data, key, withSeed);
	}

	private static String mac(byte[] key, String data) {
		// HMAC pads keys with zero bytes, so one zero byte stands for the empty key.
		if (key.length == 0)
			key = new byte[1];
		try {
			Mac hmac = Mac.getInstance("HmacSHA256");
			hmac.init(new SecretKeySpec(key, "HmacSHA256"));
			byte[] digest = hmac.doFinal(data.getBytes(UTF8));
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte b : digest)
				hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
			return hex.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
