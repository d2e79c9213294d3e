/*
 * Pairs a field name with its validation message; both are fixed at construction.
 */
package com.ec.json.data;

/**
 * 字段校验错误提示.
 */
public class ValidData {

	private String field;

	private String message;

	public ValidData(String field, String message) {
		this.field = field;
		this.message = message;
	}

	public String getField() {
		return field;
	}

	public String getMessage() {
		return message;
	}
}
