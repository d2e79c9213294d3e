/*
 * Title, message-bundle key and parameters of a localized system message, fixed at construction;
 * the params array is kept as passed.
 */
package com.tansun.easycare.common.exception;

/**
 * 系统消息：标题、消息包中的键及其参数.
 */
public class SysMessage {

	private String title;

	private String key;

	private Object[] params;

	public SysMessage(String title, String key, Object[] params) {
		this.title = title;
		this.key = key;
		this.params = params;
	}

	public String getTitle() {
		return title;
	}

	public String getKey() {
		return key;
	}

	public Object[] getParams() {
		return params;
	}
}
