/*
 * Contract for response writers: init takes the response type from the request handler together
 * with the module and context, and write then sends the result to the HTTP response.
 */
package com.ec.response;

import com.ec.api.ModuleContext;
import com.ec.module.ModuleProxy;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 响应输出接口：把模块执行结果写到HTTP响应.
 */
public interface WebResponse {

	public void init(String type, ModuleProxy module, ModuleContext ctx);

	public void write(HttpServletRequest request, HttpServletResponse response) throws IOException;
}
