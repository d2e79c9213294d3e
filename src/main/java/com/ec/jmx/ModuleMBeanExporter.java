/*
 * Spring MBeanExporter that registers one object per call, each under its own interface.
 */
package com.ec.jmx;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.springframework.jmx.export.MBeanExporter;
import org.springframework.jmx.export.assembler.InterfaceBasedMBeanInfoAssembler;
import org.springframework.jmx.support.JmxUtils;

public class ModuleMBeanExporter extends MBeanExporter {

	/**
	 * Each call replaces the bean map and the assembler, so only this object is exported. The
	 * exporter keeps track of every registered name, so unregisterBeans later removes all of them.
	 * REPLACE_EXISTING lets a reload register the same name again. Failures are printed, not
	 * thrown, so the caller carries on.
	 */
	public void register(String objectName, Object moduleMBean, String interfaceName) {
		Map map = new HashMap();
		map.put(objectName, moduleMBean);
		setBeans(map);
		
		if(interfaceName != null) {
			InterfaceBasedMBeanInfoAssembler assembler = new InterfaceBasedMBeanInfoAssembler();
			Properties prop  = new Properties();
			prop.put(objectName, interfaceName);
			assembler.setInterfaceMappings(prop);
			assembler.afterPropertiesSet();
			setAssembler(assembler);
		}		
		
		setRegistrationBehavior(REGISTRATION_REPLACE_EXISTING);
		// Like afterPropertiesSet, an exporter given no server uses the one already running.
		if (getServer() == null)
			setServer(JmxUtils.locateMBeanServer());

		try {
			super.registerBeans();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void unRegisterAll(){
		unregisterBeans();
	}
}
