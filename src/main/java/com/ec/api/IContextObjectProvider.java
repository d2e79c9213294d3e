/*
 * Supplies the current HTTP request, response and session to code that needs them.
 */
package com.ec.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 获取HTTP请求/响应对象接口.
 */
public interface IContextObjectProvider {

	HttpServletRequest getRequest();

	HttpServletResponse getResponse();

	HttpSession getSession();
}
