/*
 * Management view of one bean: its name and class name.
 */
package com.ec.api.jmx;

/**
 * BEAN信息访问接口
 * 
 */
public interface IBeanInfo {
	public String getClassName();

	public String getName();
}
