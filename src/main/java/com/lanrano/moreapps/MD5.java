/*
 * Turns a string into MD5 hex text in one pass over the digest bytes.
 */
package com.lanrano.moreapps;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class MD5 {
	/**
	 * Lowercase hex MD5 of the UTF-8 bytes: always 32 characters.
	 */
	static String digest(String s) {
		try {
			StringBuilder hex = new StringBuilder(32);
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				// %02x prints a Byte's unsigned value in two digits, e.g. -1 gives ff and 10 gives
				// 0a.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
}
