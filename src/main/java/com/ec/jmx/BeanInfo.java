/*
 * Serializable holder of a bean's name and class name, exposed through IBeanInfo; both fields stay
 * null until set.
 */
package com.ec.jmx;

import com.ec.api.jmx.IBeanInfo;

import java.io.Serializable;

/**
 * Bean的名称和类名，由AppMBean的XStream以别名"bean"输出.
 */
public class BeanInfo implements IBeanInfo, Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private String className;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}
}
