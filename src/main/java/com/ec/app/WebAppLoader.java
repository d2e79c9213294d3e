/*
 * Servlet context and session listener that boots the WebApp. On startup it lets Spring build the
 * root context, fetches the WebApp bean, publishes it in the servlet context and initialises it.
 * On shutdown it destroys the app before the Spring context closes. Session creation and
 * destruction are passed to the app while it exists.
 */
package com.ec.app;

import com.ec.api.WebApp;
import com.ec.api.exception.SysException;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.WebApplicationContext;

public class WebAppLoader
		extends ContextLoaderListener
		implements ServletContextListener,
			HttpSessionListener {

	/**
	 * Context init parameter naming the WebApp bean; when it is absent, the bean "_app" is used.
	 */
	private static final String EC_WEBAPP_BEAN_NAME = "com.ec.webapp.appBeanName";
	
	private WebApp app;
	
	public void contextInitialized(ServletContextEvent event) {
		try {
			// Must run first, because it creates the root context that the next lines look up.
			super.contextInitialized(event);
			ServletContext servletContext = event.getServletContext();
			ApplicationContext appContext = 
					(ApplicationContext)servletContext.getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
			String appName = servletContext.getInitParameter(EC_WEBAPP_BEAN_NAME);
			if(appName!=null) {
				app = (WebApp)appContext.getBean(appName);
			} else {
				app = (WebApp)appContext.getBean("_app");
			}
			// Published before init, so components that read WebApp.INSTANCE, such as
			// PortalServlet, can find it.
			servletContext.setAttribute(WebApp.INSTANCE, app);
			app.init(servletContext);
			app.log("ec application "+app.getName()+" started.");
		} catch(Throwable t) {
			t.printStackTrace();
			throw new SysException("Web app load error. ", t);
		}
	}
	
	public void contextDestroyed(ServletContextEvent event) {
		if(app!=null) {
			app.destroyed();
			app.log("ec application "+app.getName()+" stoped.");
			app = null;
		}
		// The app is shut down before Spring's context is closed, while its beans can still be
		// used.
		super.contextDestroyed(event);
	}

	public void sessionCreated(HttpSessionEvent event) {
		HttpSession session = event.getSession();
		// Sessions created before startup finished, or after shutdown, are ignored.
		if(app!=null)
			app.addSession(session);
	}

	public void sessionDestroyed(HttpSessionEvent event) {
		HttpSession session = event.getSession();
		if(app!=null)
			app.removeSession(session);
	}

}
