/*
 * Static helpers for directories, client-supplied file names, reading URL content as UTF-8, and
 * parsing dates with patterns that all callers share.
 */
package com.ec.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 工具类：目录、文件名、资源读取及日期转换.
 */
public class Utils {

	private static String dateFormat = "yyyy-MM-dd";

	private static String dateTimeFormat = "yyyy-MM-dd HH:mm:ss";

	/**
	 * 检查目录是否存在，不存在且create为true时创建.
	 */
	public static boolean checkDir(String path, boolean create) {
		File dir = new File(path);
		// Returns true when the directory already existed or was created; it returns false when
		// the path is missing and create is false, or when the path is a file.
		if (!dir.exists() && create)
			dir.mkdirs();
		return dir.isDirectory();
	}

	/**
	 * 创建目录，包括不存在的上级目录.
	 */
	public static boolean mkDir(String path) {
		// mkdirs returns false when the directory already exists, so false does not always mean
		// the directory is missing.
		return new File(path).mkdirs();
	}

	/**
	 * 去掉浏览器可能带上的目录部分，如 C:\docs\a.txt 或 docs/a.txt 得到 a.txt.
	 */
	public static String getShortName(String name) {
		if (name == null)
			return null;
		// Uses the last separator of either kind; with no separator the index is -1, so a.txt is
		// returned unchanged.
		int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return name.substring(index + 1);
	}

	/**
	 * 以UTF-8读取URL的全部内容.
	 */
	public static String read(URL url) throws IOException {
		InputStream in = url.openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buff = new byte[4096];
			int len;
			while ((len = in.read(buff)) != -1) {
				out.write(buff, 0, len);
			}
			// The bytes are decoded only once all are read, so a multi-byte character split across
			// two 4096-byte reads stays intact.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	public static Date getDate(String text) throws ParseException {
		// Creates a new SimpleDateFormat on each call instead of sharing one formatter, which is
		// not thread-safe; parse accepts a leading match and ignores any trailing text.
		return new SimpleDateFormat(dateFormat).parse(text);
	}

	public static Date getDateTime(String text) throws ParseException {
		return new SimpleDateFormat(dateTimeFormat).parse(text);
	}

	public static void setDateFormat(String format) {
		// The static pattern changes for every later getDate call.
		dateFormat = format;
	}

	public static void setDateTimeFormat(String format) {
		dateTimeFormat = format;
	}
}
