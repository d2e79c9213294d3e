/*
 * Contract for writing an error title and message to an HTTP response.
 */
package com.ec.response.error;

import javax.servlet.http.HttpServletResponse;

/**
 * 错误响应输出接口.
 */
public interface ErrorResponse {

	public void write(HttpServletResponse response, String title, String message);
}
