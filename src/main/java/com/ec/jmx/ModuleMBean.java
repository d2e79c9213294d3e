/*
 * Per-module JMX view of a ModuleDef. Its static attributes are read from the definition, while
 * its inherited counters are updated by FactoryMBean through onSuccess and onError.
 */
package com.ec.jmx;

import com.ec.api.jmx.IModuleMBean;
import com.ec.module.define.ModuleDef;

import java.util.List;

public class ModuleMBean extends AbstractStateMBean implements
		IModuleMBean {
	private ModuleDef def;
	private String className;
	private String beans;
	
	/**
	 * The bean summary is built once here, so later changes to the definition's bean list are not
	 * reflected. Example: bean "a" cached and bean "b" not gives "a(cache:true); b(cache:false);
	 * ".
	 */
	public ModuleMBean(ModuleDef def)
	{
		this.beans = "";
		this.def = def;
		
		Class holder = def.getModuleClass();
		if(holder == null)
			className = null;			
		else
			className = holder.getName();
		
		List list = def.getBeans();
		if (list == null)
			return;
		
		for (int i = 0; i < list.size(); i++) {
			com.ec.module.define.BeanInfo bean = (com.ec.module.define.BeanInfo) list.get(i);	
			beans += bean.getBeanName() + "(cache:" + bean.isCache() + "); ";
		}
	}

	public boolean getCache() {
		return def.isCache();
	}

	public String getBeans() {
		return beans;
	}

	public String getClassName() {
		return className;
	}

	public String getPath() {
		return def.getPath();
	}

	public String queryJSDef() {
		return def.getPageDef();
	}

	/**
	 * This and the other getHas methods report whether the matching definition value is non-null.
	 */
	public boolean getHasJSDef() {
		if (def.getPageDef() == null)
			return false;
		else 
			return true;
	}

	public boolean getHasJSVelocityTemplate() {
		if (def.getPageTemplate() == null)
			return false;
		else 
			return true;
	}

	public String queryHtmlDef() {
		return def.getHtmlDef();
	}

	public boolean getHasHtmlDef() {
		if (def.getHtmlDef() == null)
			return false;
		else 
			return true;
	}

	public boolean getHasHtmlVelocityTemplate() {
		if (def.getHtmlTemplate() == null)
			return false;
		else 
			return true;

	}
	
	/**
	 * The throwable is not recorded; only the error count and the time change.
	 */
	public synchronized void onError(long time, Throwable e) {
		errorCount ++;
		this.totalResponcesTime += time;
	}
	
	public synchronized void onSuccess(long time) {
		successCount ++;
		this.totalResponcesTime += time;
	}

}
