/*
 * Encrypts and decrypts strings in a format shared with the server. encode and decode both call
 * authcode, which derives three keys from md5 hashes of the key. It runs rc4 over a 26-char header
 * plus the text and writes the result as Base64 behind a 4-char prefix. No state is kept between
 * calls, and each rc4 call builds its own box.
 */
package com.qualevik.torrentsearcher;

import android.util.Base64;

/**
 * The server protocol's encoding, PHP's "authcode": an RC4 stream keyed from the md5 of the key and
 * a 4-char random prefix, over a 10-digit expiry time, a 16-char check of the text and the text.
 */
public class AuthCode {

	private static final int CKEY_LENGTH = 4;

	public static String encode(String text, String key, int expiry) {
		return authcode(text, key, expiry, true);
	}

	/** Gives "" for a text that is expired, tampered with or made with another key. */
	public static String decode(String text, String key, int expiry) {
		return authcode(text, key, expiry, false);
	}

	private static String authcode(String text, String key, int expiry, boolean encode) {
		if (text == null) {
			return null;
		}
		try {
			key = md5(key);
			String keya = md5(key.substring(0, 16));
			String keyb = md5(key.substring(16, 32));
			// On encode, keyc is the last 4 chars of the md5 of nanoTime, so two encodes of one
			// text differ. On decode, keyc is read back from the input's first 4 chars.
			String keyc = encode ? md5(String.valueOf(System.nanoTime())).substring(32 - CKEY_LENGTH)
					: text.substring(0, CKEY_LENGTH);
			// The rc4 key mixes keya with keyc, so the prefix must travel with the ciphertext for
			// decode to rebuild the same key.
			byte[] cryptkey = (keya + md5(keya + keyc)).getBytes("UTF-8");
			long now = System.currentTimeMillis() / 1000;
			if (encode) {
				// The header is exactly 26 chars: a 10-digit absolute expiry in seconds (0 means
				// none), then 16 chars of md5(text + keyb). For example, expiry 3600 at now 1000
				// gives "0000004600".
				String head = String.format("%010d", expiry != 0 ? expiry + now : 0)
						+ md5(text + keyb).substring(0, 16);
				byte[] body = text.getBytes("UTF-8");
				byte[] data = new byte[26 + body.length];
				System.arraycopy(head.getBytes("UTF-8"), 0, data, 0, 26);
				System.arraycopy(body, 0, data, 26, body.length);
				return keyc + Base64.encodeToString(rc4(data, cryptkey), Base64.NO_WRAP | Base64.NO_PADDING);
			}
			// rc4 is its own inverse, so the same key stream restores header and text. A short or
			// malformed input throws and falls through to "".
			byte[] result = rc4(Base64.decode(text.substring(CKEY_LENGTH), Base64.DEFAULT), cryptkey);
			// decode never uses its expiry argument; only the time stored by encode decides
			// expiry.
			long time = Long.parseLong(new String(result, 0, 10, "UTF-8"));
			String plain = new String(result, 26, result.length - 26, "UTF-8");
			// Both checks must pass: the stored time is 0 or still ahead of now, and the stored 16
			// chars match a fresh hash of the decrypted text. A wrong key or a changed byte breaks
			// the match.
			if ((time == 0 || time > now)
					&& new String(result, 10, 16, "UTF-8").equals(md5(plain + keyb).substring(0, 16))) {
				return plain;
			}
		} catch (Exception e) {
		}
		return "";
	}

	/**
	 * Plain RC4: a key schedule over a 256-entry box, then each data byte is XORed with the next
	 * key stream byte, so encrypting and decrypting are the same call.
	 */
	private static byte[] rc4(byte[] data, byte[] key) {
		int[] box = new int[256];
		for (int i = 0; i < 256; i++) {
			box[i] = i;
		}
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + box[i] + key[i % key.length]) % 256;
			int tmp = box[i];
			box[i] = box[j];
			box[j] = tmp;
		}
		byte[] result = new byte[data.length];
		for (int i = 0, a = 0, j = 0; i < data.length; i++) {
			a = (a + 1) % 256;
			j = (j + box[a]) % 256;
			int tmp = box[a];
			box[a] = box[j];
			box[j] = tmp;
			result[i] = (byte) (data[i] ^ box[(box[a] + box[j]) % 256]);
		}
		return result;
	}

	private static String md5(String str) {
		return Utils.encode("MD5", str);
	}
}
