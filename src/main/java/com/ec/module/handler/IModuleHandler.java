package com.ec.module.handler;

import com.ec.api.IContextObjectProvider;
import com.ec.api.ModuleContext;
import com.ec.form.FormConfig;
import com.ec.module.ModuleProxy;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * module handler. <p>
 * 一个模块的处理器。包括初始化，事件处理等等。一个模块有页面定义，模块java类、xml描述文件三部分组成，所以一
 * 个handler要处理三者之间的关系。
 */
public interface IModuleHandler {

	/**
	 * 处理模块。
	 * 
	 * @param proxy
	 *            ModuleProxy 模块代理。
	 * @param ctx
	 *            ModuleContext.
	 * @param config
	 *            FormConfig.
	 * @param req
	 *            HttpServletRequest.
	 * @param res
	 *            HttpServletResponse.
	 */
	public boolean handler(ModuleProxy proxy, ModuleContext ctx,
			FormConfig config, HttpServletRequest req, HttpServletResponse res);

	/**
	 * 根据请求创建具体的IContextObjectProvider实例。
	 */
	public IContextObjectProvider getProvider(HttpServletRequest req,
			HttpServletResponse res);
}
