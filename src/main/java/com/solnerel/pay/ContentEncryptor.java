package com.solnerel.pay;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

// Encrypts text for the server, which shares the key and reads it back: AES, as Base64 text.
public class ContentEncryptor {
	private static final byte[] KEY = "kjzj#server#2026".getBytes(StandardCharsets.UTF_8);

	public String encrypt(String content) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			return Base64.encodeToString(cipher.doFinal(content.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
