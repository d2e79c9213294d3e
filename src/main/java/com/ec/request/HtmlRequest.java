/*
 * Handles an html-type request. init copies every request parameter into the context as a field
 * value. handle then runs either the event named by _field and _event or the module's
 * initialization, and returns "event" or "html" so the response can choose its output.
 */
package com.ec.request;

import com.ec.api.ModuleContext;
import com.ec.module.ModuleProxy;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * html请求：请求参数作为字段值；无_field时执行模块初始化，否则执行_field的_event事件.
 */
public class HtmlRequest implements WebRequest {

	public static final String PAGE = "html";

	public static final String EVENT = "event";

	private HttpServletRequest request;

	private ModuleProxy module;

	private ModuleContext ctx;

	public void init(HttpServletRequest request, String type, ModuleProxy module, ModuleContext ctx) {
		this.request = request;
		this.module = module;
		this.ctx = ctx;
		Enumeration names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			// getParameter keeps only the first value of a multi-valued parameter; _field and
			// _event are copied as fields too.
			ctx.setFieldValue(name, request.getParameter(name));
		}
	}

	public String handle() throws Exception {
		String field = request.getParameter("_field");
		if (field != null) {
			module.runEvent(field, request.getParameter("_event"), ctx);
			return EVENT;
		}
		// Modules with an HTML definition use the html init; all others use the form init.
		if (module.getDef().getHtmlDef() != null)
			module.runHtmlInit();
		else
			module.runFormInit();
		return PAGE;
	}
}
