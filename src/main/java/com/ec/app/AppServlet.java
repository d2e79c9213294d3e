/*
 * Front servlet that hands every GET and POST to the module runner. Both init overloads read the
 * WebApp from the servlet context under WebApp.INSTANCE, throw ServletException when it is absent,
 * and take the runner from the bean "_runner". The WebApp must therefore already be stored in the
 * context when this servlet starts.
 */
package com.ec.app;

import com.ec.api.WebApp;
import com.ec.module.ModuleRunnerImpl;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 模块运行框架Servlet.
 *
 */
public class AppServlet extends HttpServlet implements Servlet {

	private static final long serialVersionUID = 1L;

	private ModuleRunnerImpl runner;

	public AppServlet() {

	}

	@Override
	public void init(ServletConfig servletconfig) throws ServletException {
		WebApp app = (WebApp) servletconfig.getServletContext().getAttribute(
				WebApp.INSTANCE);

		if (app == null)
			throw new ServletException(
					"Web app instance not found in servlet context.");
		this.runner = (ModuleRunnerImpl) app.getBean("_runner");
	}

	public void init() throws ServletException {
		WebApp app = (WebApp) this.getServletContext().getAttribute(
				WebApp.INSTANCE);
		if (app == null)
			throw new ServletException(
					"Web app instance not found in servlet context.");
		this.runner = (ModuleRunnerImpl) app.getBean("_runner");
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		runner.run(request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// POST is routed through doGet, so both methods reach runner.run with the same arguments.
		this.doGet(request, response);
	}
}
