/*
 * Turns a string into one Base64 blob and back again. encrypt and decrypt share the cipher
 * factory, so both sides derive the same key and tag length from the seed. decrypt splits the IV
 * off at the same fixed offset where encrypt wrote it, so the blob needs nothing beside the seed
 * to be opened.
 */
package com.example.wb;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// Encrypts the stored purchase state: AES-GCM keyed by the SHA-256 of the seed, the random IV in front.
// A wrong seed or damaged data fails the GCM tag and throws.
public class SecretCodec {

	private static final int IV_LENGTH = 12;

	private static Cipher cipher(int mode, String seed, byte[] iv) throws Exception {
		byte[] key = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// The 128 is the tag length in bits, so a sealed blob is 12 + text bytes + 16 before
		// Base64; for a 24-byte text that is 52 bytes, or 72 Base64 characters.
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}

	public static String encrypt(String seed, String text) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		// A new IV on every call makes two encryptions of the same text differ, which AppTest
		// checks.
		new SecureRandom().nextBytes(iv);
		byte[] sealed = cipher(Cipher.ENCRYPT_MODE, seed, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
		byte[] out = new byte[IV_LENGTH + sealed.length];
		System.arraycopy(iv, 0, out, 0, IV_LENGTH);
		System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public static String decrypt(String seed, String data) throws Exception {
		byte[] in = Base64.decode(data, Base64.NO_WRAP);
		Cipher cipher = cipher(Cipher.DECRYPT_MODE, seed, java.util.Arrays.copyOf(in, IV_LENGTH));
		// The first 12 bytes, copied out above, serve as the IV; the rest, tag included, goes to
		// doFinal in place without a second copy.
		return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
	}
}
