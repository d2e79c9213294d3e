/*
 * Holds the map of service definitions given through setServices.
 */
package com.ec.api;

import java.util.Map;

/**
 * Description: 服务定义集合类
 */
public class ServiceHelper {

	private Map  services;
	
	public Map getServices() {
		return services;
	}

	public void setServices(Map services) {
		this.services = services;
	}

}
