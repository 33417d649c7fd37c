package com.brividex.nuilibs;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of the stored password, with a key made from the package name and the device id.
 * The text is Base64 of the random IV followed by the cipher text. Anything that doesn't decrypt
 * (e.g. the empty default) gives "".
 */
public class Aes {

	private SecretKeySpec key(Context c) throws Exception {
		String seed = c.getPackageName() + Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
		return new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8")), 16), "AES");
	}

	public String encrypt(String text, Context c) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key(c));
			byte[] iv = cipher.getIV(), encrypted = cipher.doFinal(text.getBytes("UTF-8"));
			byte[] out = Arrays.copyOf(iv, iv.length + encrypted.length);
			System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception ex) {
			return "";
		}
	}

	public String decrypt(String text, Context c) {
		try {
			byte[] data = Base64.decode(text, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key(c), new IvParameterSpec(data, 0, 16));
			return new String(cipher.doFinal(data, 16, data.length - 16), "UTF-8");
		} catch (Exception ex) {
			return "";
		}
	}
}
