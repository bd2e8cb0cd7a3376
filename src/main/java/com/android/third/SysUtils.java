/*
 * Encoding helpers that all work on UTF-8 bytes: MD5 as hex, Base64 without line breaks, and URL
 * form encoding. A missing MD5 or UTF-8 becomes an IllegalStateException.
 */
package com.android.third;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SysUtils {
	/** MD5 of the UTF-8 bytes, as lower-case hex. */
	public static String getMD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking gives 0..255 and %02x pads to two digits, so byte -1 becomes "ff" and
				// byte 10 becomes "0a"; the 16-byte digest gives 32 characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getBase64Encode(String text) {
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	public static String getURLEncode(String text) {
		try {
			// Spaces become "+" and reserved marks are escaped, so "a b&c" gives "a+b%26c".
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
