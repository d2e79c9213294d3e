/*
 * Builds the JMX object names and reads the enable switch. Example: domain "d", app "a" and module
 * path "/x" give "d:WebApp=a,type=Module,path=/x".
 */
package com.ec.jmx;

import com.ec.api.WebApp;
import com.ec.module.define.ModuleDef;

public class MBeanHelper {
	private static final String ENABLE_JMX = "ec.jmx.enable";
		
	/**
	 * Only "true", in any letter case, enables JMX; a missing setting disables it.
	 */
	public static boolean JMXEnable(WebApp app) {
		String str = app.getConfig(ENABLE_JMX);		
		if(str != null && str.equalsIgnoreCase("true"))
			return true;
		else
			return false;
	}
	
	public static String createAppMBeanName(String domain, String appName){
		return domain + ":" + "WebApp=" + appName;
	}
	
	public static String createModuleFactoryMBeanName(String domain, String appName) {
		return createAppMBeanName(domain, appName) + ","
				+ "type=Module";
	}
	
	public static String createModuleMBeanName(String domain, String appName, ModuleDef def){
		return createModuleFactoryMBeanName(domain, appName) + ","
				+ "path=" + def.getPath();
	}
}
