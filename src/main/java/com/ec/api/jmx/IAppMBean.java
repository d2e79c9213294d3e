/*
 * Read-only management view of the container: name, home, start and running time, bean and session
 * counts, their details as arrays or XML, and class path lookups.
 */
package com.ec.api.jmx;

import java.util.Date;

/**
 * 容器信息访问接口
 * 
 */
public interface IAppMBean {
	public String getName();

	public String getHome();

	public Date getStartDate();

	public String getRunningTime();

	public int getBeanCount();

	public IBeanInfo[] queryBeanInfos();

	public String queryBeanInfosXML();

	public int getSessionCount();

	public ISessionInfo[] querySessionInfos();

	public String querySessionInfosXML();

	public String queryClassPath();

	public String queryClassURL(String className);
}
