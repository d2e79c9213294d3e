/*
 * Checked exception whose message wraps the bad value, e.g. "Format 12x error."
 */
package com.ec.api.exception;

/**
 *
 * 格式错误异常类
 */
public class FormatErrorException extends Exception {
	private static final long serialVersionUID = 1L;
	public FormatErrorException(String value) {
		super("Format "+value+" error.");
	}

}
