/*
 * Exposes the running WebApp through JMX as the application MBean and, when configured, starts a
 * remote connector. init uses ModuleMBeanExporter to register this object under a name built by
 * MBeanHelper. It can also create an MBean server, and a ConnectorServer whose password and access
 * files are resolved through the app. destroyed unregisters the MBean and stops the connector. The
 * getters and query methods read the app, its servlet context and its sessions on each call. The
 * XML variants serialize those results with the XStream configured in the constructor.
 */
package com.ec.jmx;

import com.ec.api.WebApp;
import com.ec.api.WebAppListener;
import com.ec.api.exception.SysException;
import com.ec.api.jmx.IAppMBean;
import com.ec.api.jmx.IBeanInfo;
import com.ec.api.jmx.ISessionInfo;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.rmi.RMISecurityManager;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.springframework.jmx.support.MBeanServerFactoryBean;

public class AppMBean implements IAppMBean, WebAppListener {
	private static final String SERVICE_URL_CONFIG = "ec.jmx.serviceURL";

	private static final String DOMAIN_CONFIG = "ec.jmx.domain";

	private static final String RMI_REGISTRY_PORT_CONFIG = "ec.jmx.createRMIRegistryUsePort";

	private static final String CREATE_SERVER_CONFIG = "ec.jmx.createMBeanServer";

	private static final String PASSWORD_FILE_CONFIG = "jmx.remote.x.password.file";

	private static final String ACCESS_FILE_CONFIG = "jmx.remote.x.access.file";
	
	private static final String START_CONNECTOR_SERVER_CONFIG = "ec.jmx.startConnectorServer"; 
	
	private static final String SET_RMI_SECURITY_MANAGER_CONFIG = "ec.jmx.setRMISecurityManager";

	private ModuleMBeanExporter exporter;

	private WebApp app;

	private ConnectorServer server;

	private XStream xstream;

	/**
	 * The aliases make the XML use the element names "bean", "beans" and "session" in place of
	 * class names, with each interface and its implementation mapped to the same name.
	 */
	public AppMBean() {
		this.xstream = new XStream();
		xstream.alias("bean", BeanInfo.class);
		xstream.alias("bean", IBeanInfo.class);
		xstream.alias("beans", ArrayList.class);
		xstream.alias("session", SessionInfo.class);
		xstream.alias("session", ISessionInfo.class);
	}

	public void init(WebApp app) {
		this.app = app;

		// app is stored before this check, so the getters still work when JMX is disabled, but
		// nothing is registered.
		if (!MBeanHelper.JMXEnable(app))
			return;

		String rmiRegistryPort = app.getConfig(RMI_REGISTRY_PORT_CONFIG);
		String serviceUrl = app.getConfig(SERVICE_URL_CONFIG);

		String domain = app.getConfig(DOMAIN_CONFIG);
		// The domain defaults to the app name, so an app "shop" with no domain configured is named
		// "shop:WebApp=shop".
		if (domain == null) domain = app.getName();

		String objectName = MBeanHelper.createAppMBeanName(domain, app
				.getName());
		exporter = new ModuleMBeanExporter();

		String createServer = app.getConfig(CREATE_SERVER_CONFIG);
		// Only when this setting is "true" is a server located or created with the domain;
		// otherwise register falls back to the MBean server that is already running.
		if (createServer != null && createServer.equalsIgnoreCase("true")) {
			MBeanServerFactoryBean factory = new MBeanServerFactoryBean();
			factory.setDefaultDomain(domain);
			factory.setLocateExistingServerIfPossible(true);
			factory.afterPropertiesSet();
			exporter.setServer(factory.getObject());
		}

		// Registered against IAppMBean only, so only that interface's methods are exposed.
		exporter.register(objectName, this, IAppMBean.class.getName());

		String startConnectorServer = app.getConfig(START_CONNECTOR_SERVER_CONFIG);
		
		if (startConnectorServer != null && startConnectorServer.equalsIgnoreCase("true")) {
			String setRMISecurityManager = app.getConfig(SET_RMI_SECURITY_MANAGER_CONFIG);
			
			// A security manager is installed only if the setting is "true" and none is present
			// yet.
			if(setRMISecurityManager!=null && setRMISecurityManager.equalsIgnoreCase("true") && System.getSecurityManager() == null)
				System.setSecurityManager(new RMISecurityManager());
			
			server = new ConnectorServer();
			if (serviceUrl != null)
				server.setServiceUrl(serviceUrl);

			String passwordFile = app.getConfig(PASSWORD_FILE_CONFIG);
			// The access file is read only when a password file is set. A missing file throws
			// SysException, so init stops before the connector is started.
			if (passwordFile != null) {
				File file = app.getFile(passwordFile, false);
				if (file == null)
					throw new SysException(PASSWORD_FILE_CONFIG + " "
							+ passwordFile + " not found.");

				Properties env = new Properties();
				env.setProperty(PASSWORD_FILE_CONFIG, file.getAbsolutePath());

				String accessFile = app.getConfig(ACCESS_FILE_CONFIG);
				if (accessFile != null) {
					file = app.getFile(accessFile, false);
					if (file == null)
						throw new SysException(ACCESS_FILE_CONFIG + " "
								+ accessFile + " not found.");

					env.setProperty(ACCESS_FILE_CONFIG, file.getAbsolutePath());
				}

				server.setEnvironment(env);
			}
			// ConnectorServer.start creates an RMI registry only when this port is non-null.
			server.start(rmiRegistryPort);
		}
	}

	/**
	 * Both fields are nulled, so a second call does nothing. An IOException from stopping the
	 * connector is printed, not thrown.
	 */
	public void destroyed(WebApp app) {
		if (exporter != null) {
			exporter.unRegisterAll();
			exporter = null;
		}
		if (server != null) {
			try {
				server.destroy();
			} catch (IOException e) {
				e.printStackTrace();
			}
			server = null;
		}
	}

	public String getName() {
		return this.app.getName();
	}

	public String getHome() {
		return this.app.getHome();
	}

	public Date getStartDate() {
		return this.app.getStartDate();
	}

	/**
	 * Example: 90,061,000 ms is 90,061 s, which is 1 day with a remainder of 3,661 s, giving
	 * "1D1H1M1S".
	 */
	public String getRunningTime() {
		long time = this.app.getRunningTime() / 1000;
		long days = time / (24 * 60 * 60);
		long hours = (time - days * 24 * 60 * 60) / (60 * 60);
		long mins = (time - days * 24 * 60 * 60 - hours * 60 * 60) / 60;
		long secs = time - days * 24 * 60 * 60 - hours * 60 * 60 - mins * 60;
		return days + "D" + hours + "H" + mins + "M" + secs + "S";
	}

	public int getBeanCount() {
		return this.app.getBeanNames().size();
	}

	/**
	 * 获取Classpath
	 * 
	 * @return Classpath字符串，一般是jar文件的绝对路径列表
	 */
	public String queryClassPath() {
		return System.getProperty("java.class.path");
	}

	/**
	 * 获取className类对应的url
	 * 
	 * @param className
	 *            完整类名
	 * @return className类对应的url，一般是jar文件的绝对路径
	 */
	public String queryClassURL(String className) {
		// Example: "java.lang.String" becomes "/java/lang/String.class", an absolute resource name
		// looked up through WebApp's class.
		if (!className.startsWith("/"))
			className = "/" + className;
		className = className.replace('.', '/');
		className = className + ".class";
		URL url = WebApp.class.getResource(className);
		if (url != null)
			return url.getFile();
		else
			return null;
	}

	/**
	 * One BeanInfo per bean name, with the class name left unset when the servlet context has no
	 * attribute of that name.
	 */
	public IBeanInfo[] queryBeanInfos() {
		List list = this.app.getBeanNames();
		IBeanInfo[] infos = new IBeanInfo[list.size()];
		ServletContext context = this.app.getServletContext();
		for (int i = 0; i < list.size(); i++) {
			BeanInfo info = new BeanInfo();
			infos[i] = info;
			String name = (String) list.get(i);
			info.setName(name);

			Object bean = context.getAttribute(name);
			if (bean != null) {
				info.setClassName(bean.getClass().getName());
			}
		}
		return infos;
	}

	public int getSessionCount() {
		return this.app.getSessionCount();
	}

	/**
	 * Each session becomes a SessionInfo with its id, its creation time and one BeanInfo per
	 * attribute.
	 */
	public ISessionInfo[] querySessionInfos() {
		List list = this.app.getSessions();
		ISessionInfo[] infos = new ISessionInfo[list.size()];
		for (int i = 0; i < list.size(); i++) {
			HttpSession session = (HttpSession) list.get(i);
			SessionInfo info = new SessionInfo();
			infos[i] = info;
			info.setCreateTime(new Date(session.getCreationTime()));
			info.setId(session.getId());
			for (Enumeration e = session.getAttributeNames(); e
					.hasMoreElements();) {
				BeanInfo beanInfo = new BeanInfo();
				String attrName = (String) e.nextElement();				
				beanInfo.setName(attrName);
				Object bean = session.getAttribute(attrName);
				if (bean != null) {
					beanInfo.setClassName(bean.getClass().getName());
				}
				info.addBeanInfo(beanInfo);
			}
		}
		return infos;
	}

	/**
	 * The output takes the element names set by the constructor's aliases.
	 */
	public String queryBeanInfosXML() {
		return xstream.toXML(queryBeanInfos());
	}	

	public String querySessionInfosXML() {
		return xstream.toXML(querySessionInfos());
	}
}
