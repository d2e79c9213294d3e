/*
 * Holds one HttpSession and reads attributes straight from it.
 */
package com.ec.session;

import javax.servlet.http.HttpSession;

/**
 * 封装HttpSession，按名称读取其中的属性
 */
public class WebSessionImpl implements WebSession {

	private HttpSession session;

	public void setHttpSession(HttpSession session) {
		this.session = session;
	}

	public Object get(String beanName) {
		// setHttpSession must run first, or the null field makes this throw NullPointerException.
		return session.getAttribute(beanName);
	}

	public HttpSession getHttpSession() {
		return this.session;
	}
}
