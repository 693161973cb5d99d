/*
 * Computes a file's MD5 by streaming it through MessageDigest in 1 KB chunks and returning the
 * digest as lowercase hex.
 */
package com.zalriro.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5校验
 */
public class MD5Utils {

	/**
	 * 文件的MD5（小写十六进制）
	 */
	public static String fileMD5(String path) throws IOException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// Folds a missing algorithm into IOException, so callers handle only one checked
			// exception.
			throw new IOException(e);
		}
		InputStream in = new FileInputStream(path);
		try {
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
		} finally {
			in.close();
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : digest.digest()) {
			// The & 0xff turns a signed byte into 0..255, so -1 prints as "ff"; the 16-byte digest
			// gives 32 characters.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
