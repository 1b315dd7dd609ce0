package com.valsaro.metrorbt.foundation.http;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Static helpers for copying streams and for mapping request URLs to files in a cache directory.
 */
public class HttpUtils {
	private static final String TAG = "HttpUtils";
	
	private static final int IO_BUFFER_SIZE = 4096;
	/**
	 * Close the Closeable instance and ignore if null.
	 * @param closeable 
	 */
	public static void close(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			debug(TAG, e.getMessage());
		}
	}
	/**
	 * Read the input stream and close it.
	 * @param in 
	 * @return result buffer of InputStream, or null on an I/O error
	 */
	public static byte[] toBytes(InputStream in) {
		// Null is returned only when copying fails. An empty stream gives an empty array, not
		// null.
		byte[] result = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			copy(in, out);
			result = out.toByteArray();
		} catch (IOException e) {
			HttpUtils.debug(TAG, e.getMessage());
			result = null;
		}
		// The stream is closed on success and on failure, so callers must not reuse it. The output
		// buffer is left open because closing a ByteArrayOutputStream has no effect.
		HttpUtils.close(in);
		
		return result;
	}
	
	/**
	 * @param in The method does not close the InputStream 
	 * @param out The method does not close the OutputStream 
	 * @throws IOException If an I/O error has occurred 
	 */
	public static void copy(InputStream in, OutputStream out)
			throws IOException {
		copy(in, out, 0);
	}
	
	/**
	 * Copy bytes from an InputStream to an OutputStream.
	 * @param in The method does not close the InputStream 
	 * @param out The method does not close the OutputStream
	 * @param length The expected length of one file
	 * @throws IOException If an I/O error has occurred
	 */
	public static void copy(InputStream in, OutputStream out, int length)
			throws IOException {
		byte[] b = new byte[IO_BUFFER_SIZE];
		int read;
		// Loops until read returns -1 at end of stream, and writes only the bytes actually read.
		while ((read = in.read(b)) != -1) {
			out.write(b, 0, read);
		}
	}
	
	private static File makeCacheFile(File folder, String fileName) {
		return new File(folder, fileName);
	}
	
	private static String getMD5Hex(String text) {
		byte[] md5 = getMD5(text.getBytes());
		// abs() is needed because BigInteger reads the 16 digest bytes as a signed value. Base 36
		// uses only digits and lowercase letters, so the name never contains a separator and is at
		// most 25 characters long.
		BigInteger bi = new BigInteger(md5).abs();

		return bi.toString(36);
	}
	
	private static byte[] getMD5(byte[] bytes) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(bytes);

			return digest.digest();
		} catch (NoSuchAlgorithmException e) {
			HttpUtils.debug(TAG, e.getMessage());

			return null;
		}
	}
	
	private static String getCacheFileName(String url) {
		return getMD5Hex(url);
	}
	
	/**
	 * Get the cache file object by url
	 * @param cacheDir the cache store where the files were looked for 
	 * @param url the URI of WebService API
	 * @return	The file of an absolute path, otherwise the file in the cache store named after the url
	 */
	public static File getCacheFile(File cacheDir, String url) {
		// A null url gives a null file, which getExistedCacheByUrl reports as not cached.
		if (url == null) {
			return null;
		}
		if (url.startsWith(File.separator)) {
			return new File(url);
		} else {
			String name = getCacheFileName(url);

			return makeCacheFile(cacheDir, name);
		}
	}
	/**
	 * A external path which has been used to store the files from Web Service
	 * @param cacheDir the cache store where the files were looked for 
	 * @param url  the URI of WebService API
	 * @return The file if it exists, otherwise NULL
	 */
	public static File getExistedCacheByUrl(File cacheDir, String url) {
		File file = getCacheFile(cacheDir, url);

		if (file != null && file.exists()) {
			return file;
		}

		return null;
	}
	
	/**
	 * Checks if a String s is empty("") or null.
	 * @param value 
	 * @return boolean 
	 */
	public static boolean isStringEmpty(String value) {
		// Whitespace-only strings count as non-empty.
		if (value == null) {
			return true;
		}

		return value.length() == 0;
	}
	
	public static void debug(String tag, String message) {
	}
}
