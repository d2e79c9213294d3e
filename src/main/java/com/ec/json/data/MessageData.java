/*
 * Notification title and message pair, fixed at construction, with no setters.
 */
package com.ec.json.data;

/**
 * 消息通知：标题和内容.
 */
public class MessageData {

	private String title;

	private String message;

	public MessageData(String title, String message) {
		this.title = title;
		this.message = message;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}
}
