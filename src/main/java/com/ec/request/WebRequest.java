/*
 * Contract for request handlers: init receives the request, type, module and context before handle
 * runs the module and reports the response type.
 */
package com.ec.request;

import com.ec.api.ModuleContext;
import com.ec.module.ModuleProxy;

import javax.servlet.http.HttpServletRequest;

/**
 * 请求处理接口：把HTTP请求交给模块，返回响应类型.
 */
public interface WebRequest {

	public void init(HttpServletRequest request, String type, ModuleProxy module, ModuleContext ctx);

	/**
	 * 执行模块的初始化或事件.
	 * 
	 * @return 响应类型
	 */
	public String handle() throws Exception;
}
