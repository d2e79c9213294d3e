/*
 * Central application object. It wraps the root Spring web context for bean, message and resource
 * lookups, keeps a Config for named settings such as the app name and development mode, and tracks
 * HTTP sessions. WebAppLoader fetches it as a Spring bean and calls init with the servlet context,
 * which records the home path and start time and notifies each WebAppListener; destroyed notifies
 * them again at shutdown. addSession and removeSession seed per-session beans, update the optional
 * SessionContainer and pass the event on to the SessionListeners. Most lookups use appContext, so
 * init must run first.
 */
package com.ec.app;

import com.ec.api.SessionListener;
import com.ec.api.WebApp;
import com.ec.api.WebAppListener;
import com.ec.api.exception.SysException;
import com.ec.i18n.AcceptHeaderLocaleResolver;
import com.ec.i18n.LocaleResolver;
import com.ec.session.SessionContainer;
import com.ec.util.Utils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.Resource;
import org.springframework.web.context.WebApplicationContext;

/**
 * 平台核心<br>
 * 
 */
public class SpringWebApp implements WebApp {

	/**
	 * 应用 Log 输出
	 */
	private static final Log log = LogFactory.getLog(SpringWebApp.class.getName());
	
	/**
	 * 是否开发模式
	 */
	public static boolean DEVELOPEMODE = false;
	
	/**
	 * Config key for development mode; the value "true", in any case, enables it.
	 */
	public static final String DEVELPE_MODE_CONFIG = "ec.app.developeMode";
	
	
	/**
	 * Config key for the display name; getName falls back to "ec app".
	 */
	public static final String NAME_CONFIG = "ec.app.name";
	
	private static final String DEFAULT_APP_NAME = "ec app";
	
	/**
	 * Web 应用实例
	 */
	public static SpringWebApp instance;
	
	/**
	 * WEB 应用 Context
	 */
	private WebApplicationContext appContext;
	
	/**
	 * 会话内 Bean定义
	 */
	private XmlBeanFactory sessionBeanFactory;
	
	/**
	 * Web 应用监听列表
	 */
	private List listeners = new ArrayList();

	/**
	 * 会话监听列表
	 */
	private List sessionListeners;

	
	/**
	 * WEB 应用上下文
	 */
	private ServletContext servletContext;
	
	/**
	 * 会话容器
	 */
	private SessionContainer sessionContainer;
	
	/**
	 * LOCALE 分解器
	 */
	private LocaleResolver localeResolver = new AcceptHeaderLocaleResolver();
	
	/**
	 * WEB 应用根路径
	 */
	private String home;
	
	/**
	 * Set in init; running time and start date are measured from it.
	 */
	private long startTime;
	
	/**
	 * Injected through setConfig; the name, development-mode and config methods use it without a
	 * null check.
	 */
	private Config config;
	
	/**
	 * Keeps the most recently constructed instance in the static field.
	 */
	public SpringWebApp() {
		instance = this;
	}
	
	public void init(ServletContext servletContext) {

		// When the container gives no real path, the classpath root directory is used instead.
		home = servletContext.getRealPath("");
		if(home==null)
			home = this.getClass().getClassLoader().getResource("").getPath();
		startTime = System.currentTimeMillis();
		this.servletContext = servletContext;
		// Reads the root context stored by Spring's ContextLoaderListener; this is null if none
		// was published.
		appContext = (WebApplicationContext)servletContext.getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
		// Listeners are notified in list order, after the fields above are set, so they can
		// already use this object.
		for(int i=0; i<listeners.size(); i++) {
			WebAppListener listener = (WebAppListener)listeners.get(i);
			listener.init(this);
		}
	}
	
	public Object getBean(String beanName) {
		try {
			// An unknown bean name gives null instead of an exception.
			return appContext.getBean(beanName);
		} catch(NoSuchBeanDefinitionException e) {
			return null;
		}
	}
	
	public void setBean(String beanName, Object bean) {
		if(beanName==null)
			return;
		// Stores into the servlet context, not into Spring, so getBean will not return it.
		servletContext.setAttribute(beanName, bean);
	}
	
	public List getBeanNames() {
		List list = new ArrayList();
		String[] names = appContext.getBeanDefinitionNames();
		if(names!=null) {
			for(int i=0; i<names.length; i++) {
				list.add(names[i]);
			}
			return list;
		}
		return list;
	}
	
	public void destroyed() {
		for(int i=0; i<listeners.size(); i++) {
			WebAppListener listener = (WebAppListener)listeners.get(i);
			listener.destroyed(this);
		}
	}
	
	public void addWebAppListener(WebAppListener listener) {
		listeners.add(listener);
	}
	
	public void removeWebAppListener(WebAppListener listener) {
		listeners.remove(listener);
	}
	
	public void setWebAppListeners(List listeners) {
		this.listeners = listeners;
	}
	
	public void log(String message) {
		log.info(message);
	}
	
	public void debug(String message) {
		log.debug(message);
	}
	
	public void addSession(HttpSession session) {
		if(session==null)
			return;
		
		if(sessionBeanFactory!=null) {
			String[] names = sessionBeanFactory.getBeanDefinitionNames();
			if(names!=null) {
				for(int i=0; i<names.length; i++) {
					String name = names[i];
					// Each bean name defined in the session factory becomes a session attribute
					// holding the object the factory returns for that name.
					session.setAttribute(name, sessionBeanFactory.getBean(name));
				}
			}
		}
		
		if(log.isDebugEnabled()) {
			log.debug("Session "+session.getId()+"["+new Date(session.getCreationTime())+"] added.");
		}
		
		// Sessions are keyed by id, and removeSession drops them by the same id.
		if(sessionContainer!=null) {
			sessionContainer.put(session.getId(), session);
		}
		
		if(sessionListeners!=null) {
			Iterator iter = sessionListeners.iterator();
			while(iter.hasNext()) {
				SessionListener listener = (SessionListener)iter.next();
				// Null entries in the listener list are skipped.
				if(listener!=null)
					listener.addSession(session);
			}
		}
	}
	
	public void removeSession(HttpSession session) {
		if(session==null)
			return;
		
		if(log.isDebugEnabled()) {
			log.debug("Session "+session.getId()+" removed.");
		}
		
		if(sessionContainer!=null) {
			sessionContainer.remove(session.getId());
		}
		
		if(sessionListeners!=null) {
			Iterator iter = sessionListeners.iterator();
			while(iter.hasNext()) {
				SessionListener listener = (SessionListener)iter.next();
				if(listener!=null)
					listener.removeSession(session);
			}
		}
	}
	
	public List getSessions() {
		if(sessionContainer==null)
			return null;
		return sessionContainer.getSessions();
	}
	
	public int getSessionCount() {
		if(sessionContainer==null)
			return 0;
		return sessionContainer.getSize();
	}

	public String getHome() {
		return home;
	}
	
	/**
	 * Reads the config on each call, whereas DEVELOPEMODE is refreshed only by setConfig and
	 * setDevelopeMode.
	 */
	public boolean isDevelpeMode() {
		String str = config.get(DEVELPE_MODE_CONFIG);
		if(str!=null && str.equalsIgnoreCase("true"))
			return true;
		return false;
	}

	public void setDevelopeMode(boolean develpeMode) {
		config.set(DEVELPE_MODE_CONFIG, String.valueOf(develpeMode));
		// Keeps the static flag in step with the config value.
		DEVELOPEMODE = develpeMode;
	}
	
	public void setLocaleResolver(LocaleResolver localeResolver) {
		this.localeResolver = localeResolver;
	}
	
	public String getMessage(String code, Object[] args, String defaultMsg, Locale locale) {
		return appContext.getMessage(code, args, defaultMsg, locale);
	}

	public Locale getLocale(HttpServletRequest request) {
		return localeResolver.resolveLocale(request);
	}

	public ServletContext getServletContext() {
		return servletContext;
	}

	public void setSessionContainer(SessionContainer sessionContainer) {
		this.sessionContainer = sessionContainer;
	}
	

	public String getName() {
		String name = config.get(NAME_CONFIG);
		if(name==null)
			name = DEFAULT_APP_NAME;
		return name;
	}
	
	public void setName(String name) {
		if(name==null)
			return;
		config.set(NAME_CONFIG, name);
	}

	public long getRunningTime() {
		return System.currentTimeMillis()-startTime;
	}

	public Date getStartDate() {
		return new Date(startTime);
	}

	public void setConfig(Config config) {
		this.config = config;
		if(config!=null) {
			String mode = this.config.get(DEVELPE_MODE_CONFIG);
			if(mode!=null) {
				try {
					// Boolean.valueOf gives true only for "true", ignoring case; any other value
					// sets false.
					DEVELOPEMODE = Boolean.valueOf(mode);
				} catch(Exception e) {}
			}
		}
	}
	
	public File getFile(String path, boolean autoCreate) {
		try {
			Resource r = appContext.getResource(path);
			if(r==null)
				return null;
			// For a missing path with autoCreate, the file's absolute path is passed to
			// Utils.checkDir before the file handle is returned.
			if(!r.exists() && autoCreate) {
				File file = r.getFile();
				if(file!=null) {
					Utils.checkDir(file.getAbsolutePath(), true);
				}
			}
			return r.getFile();
		} catch(IOException e) {
			e.printStackTrace();
			throw new SysException("Open "+path+" error.", e);
		} catch(Throwable t) {
			t.printStackTrace();
			throw new SysException("Open "+path+" error.");
		}
	}
	
	public String getConfig(String key) {
		return config.get(key);
	}
	
	public void updateConfig(String key, String value) {
		config.set(key, value);
	}

	public URL getURL(String path) {
		try {
			Resource r = appContext.getResource(path);
			// A path that does not exist gives null rather than an error.
			if(r==null || !r.exists())
				return null;
			
			return r.getURL();
			
		} catch(IOException e) {
			e.printStackTrace();
			throw new SysException("Open "+path+" error.", e);
		} catch(Throwable t) {
			t.printStackTrace();
			throw new SysException("Open "+path+" error.");
		}
	}
	
	public Resource[] getResources(String path) {
		try {
			return appContext.getResources(path);
		} catch(IOException e) {
			e.printStackTrace();
			throw new SysException("Open "+path+" error.", e);
		} catch(Throwable t) {
			t.printStackTrace();
			throw new SysException("Open "+path+" error.");
		}
	}

	public void setSessionListeners(List sessionListeners) {
		this.sessionListeners = sessionListeners;
	}

	public void addSessionListener(SessionListener listener) {
		// The list is created on the first add, since setSessionListeners may never be called.
		if(sessionListeners==null)
			sessionListeners = new ArrayList();
		sessionListeners.add(listener);
	}

	public void removeSessionListener(SessionListener listener) {
		if(sessionListeners!=null)
			sessionListeners.remove(listener);
	}
}
