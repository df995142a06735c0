/*
 * Encodes user data for requests: encrypt gives ContentEncryptor's AES-and-Base64 text, and
 * encryptPassword gives a SHA-256 digest.
 */
package com.solnerel.bbs;

import com.solnerel.pay.ContentEncryptor;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UserEncryptor {
	// Reversible by the server.
	public String encrypt(String content) {
		return new ContentEncryptor().encrypt(content);
	}

	// One-way: the SHA-256 digest as 64 hex digits.
	public String encryptPassword(String password) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
			// Signum 1 keeps the number positive and %064x pads with zeros, so a digest starting
			// 0x0f still prints 64 digits.
			return String.format("%064x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
