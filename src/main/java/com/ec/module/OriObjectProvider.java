/*
 * Wraps one servlet request and response so that context code can reach them and the session.
 */
package com.ec.module;

import com.ec.api.IContextObjectProvider;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 提供一次HTTP请求的原始请求、响应及会话对象.
 */
public class OriObjectProvider implements IContextObjectProvider {

	private HttpServletRequest request;

	private HttpServletResponse response;

	public OriObjectProvider(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	/**
	 * The no-argument getSession() of the Servlet API creates a session when none exists yet.
	 */
	public HttpSession getSession() {
		return request.getSession();
	}
}
