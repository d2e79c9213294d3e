/*
 * Publishes the module factory, and one ModuleMBean per module definition, through JMX, and
 * gathers request timing as a ModuleRunner listener. init registers this object and the module
 * MBeans, keyed by module path in moduleMBeanMap. onRequest stores a start time per thread;
 * onSuccess and onError, on the same thread, subtract it and add the elapsed time to this object's
 * totals and to the matching module's. setRunner and setFactory must be called before init.
 */
package com.ec.jmx;

import com.ec.api.ModuleContext;
import com.ec.api.ModuleRunner;
import com.ec.api.ModuleRunnerListener;
import com.ec.api.WebApp;
import com.ec.api.WebAppListener;
import com.ec.api.jmx.IFactoryMBean;
import com.ec.api.jmx.IModuleMBean;
import com.ec.module.ModuleFactory;
import com.ec.module.define.ModuleDef;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FactoryMBean extends AbstractStateMBean implements IFactoryMBean,
		WebAppListener, ModuleRunnerListener {
	private static final String DOMAIN_CONFIG = "ec.jmx.domain";

	private ModuleMBeanExporter exporter;

	private ModuleFactory factory;

	private WebApp app;

	private ModuleRunner runner;

	private int moduleDefCount = 0;

	private Map moduleMBeanMap;

	private boolean statistic;

	/**
	 * Holds the request start time per thread. onSuccess and onError expect onRequest to have run
	 * first on the same thread.
	 */
	private ThreadLocal timeThreadLocal;

	public FactoryMBean() {
		// Synchronized because request threads read it in the callbacks, while init and
		// reloadModule write and clear it.
		this.moduleMBeanMap = Collections.synchronizedMap(new HashMap());
		statistic = true;
		timeThreadLocal = new ThreadLocal();
	}

	public void setRunner(ModuleRunner runner) {
		this.runner = runner;
	}

	public void setFactory(ModuleFactory factory) {
		this.factory = factory;
	}

	public void init(WebApp app) {
		this.app = app;

		if (!MBeanHelper.JMXEnable(app))
			return;

		// statistic is checked only here, so setStatistic takes effect on listener registration
		// only at the next init.
		if (statistic) {
			// reloadModule runs init again, so the listener is taken off first to be counted once.
			runner.removeListener(this);
			runner.addListener(this);
		}

		String domain = app.getConfig(DOMAIN_CONFIG);
		if (domain == null)
			domain = app.getName();

		String factoryObjectName = MBeanHelper.createModuleFactoryMBeanName(
				domain, app.getName());
		// The exporter is kept across reloads, so unRegisterAll removes everything registered
		// through it.
		if (exporter == null)
			exporter = new ModuleMBeanExporter();
		exporter.register(factoryObjectName, this, IFactoryMBean.class
				.getName());

		Collection list = factory.getModuleDefs() != null ? factory
				.getModuleDefs().values()
				: null;
		if (list == null)
			return;

		// When getModuleDefs is null, init returns earlier and the count keeps its previous value.
		this.moduleDefCount = list.size();

		for (Iterator iter = list.iterator(); iter.hasNext();) {
			ModuleDef def = (ModuleDef) iter.next();
			String objectName = MBeanHelper.createModuleMBeanName(domain, app
					.getName(), def);

			ModuleMBean moduleMBean = new ModuleMBean(def);
			// The key is def.getPath(), the same modulePath the callbacks look up. Requests for
			// paths without an entry are counted only at factory level.
			moduleMBeanMap.put(def.getPath(), moduleMBean);
			exporter.register(objectName, moduleMBean, IModuleMBean.class
					.getName());
		}
	}

	public void destroyed(WebApp app) {
		if (exporter != null) {
			exporter.unRegisterAll();
		}
	}

	/**
	 * Reinitializes the factory, unregisters every MBean, clears the map and runs init again.
	 */
	public void reloadModule() {
		factory.init(app);
		if (exporter != null) {
			exporter.unRegisterAll();
		}
		moduleMBeanMap.clear();
		init(app);
	}

	// ==========
	// IFactoryMBean

	public boolean isStatistic() {
		return statistic;
	}

	public void setStatistic(boolean statistic) {
		this.statistic = statistic;
	}

	public int getModuleDefCount() {
		return moduleDefCount;
	}

	// ==========
	// ModuleRunnerListener
	public int getPriority() {
		return 100;
	}

	public synchronized boolean onError(String modulePath, HttpServletRequest request,
			HttpServletResponse response, Object module, ModuleContext shell,
			Throwable e) {
		// Example: onRequest at 1,000 ms and onError at 1,250 ms add 250 ms to both this object's
		// total and the module's.
		errorCount++;

		long time = System.currentTimeMillis()
				- ((Long) timeThreadLocal.get()).longValue();
		totalResponcesTime += time;

		ModuleMBean moduleMBean = (ModuleMBean) moduleMBeanMap.get(modulePath);
		if (moduleMBean != null)
			moduleMBean.onError(time, e);

		return true;
	}

	public synchronized boolean onSuccess(String modulePath, HttpServletRequest request,
			HttpServletResponse response, Object module, ModuleContext shell) {
		successCount++;

		long time = System.currentTimeMillis()
				- ((Long) timeThreadLocal.get()).longValue();
		totalResponcesTime += time;

		ModuleMBean moduleMBean = (ModuleMBean) moduleMBeanMap.get(modulePath);
		if (moduleMBean != null)
			moduleMBean.onSuccess(time);

		return true;
	}

	public boolean onRequest(String modulePath, String field, String event,
			HttpServletRequest request, HttpServletResponse response) {
		timeThreadLocal.set(System.currentTimeMillis());
		return true;
	}
}
