package com.caucho.monitor;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.apache.commons.io.FileUtils;

/**
 * MD5 of a file's content, as MonitorHook compares it with a hook's oriMd5.
 */
public class MD5Utils {

	/**
	 * Lower-case hex MD5 of the file's content, or defaultValue when the file can't be read (it is
	 * missing or a directory).
	 */
	public static String md5Hex(File file, String defaultValue) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(FileUtils.readFileToByteArray(file));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			return defaultValue;
		}
	}

}
