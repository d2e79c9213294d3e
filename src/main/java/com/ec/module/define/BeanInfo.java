/*
 * Holds one bean binding from a form configuration: the target field, an optional bean name and a
 * cache flag.
 */
package com.ec.module.define;

public class BeanInfo {

	private String field;
	
	private String beanName;
	
	private boolean cache;

	public String getBeanName() {
		// A null or empty bean name falls back to the field name.
		if(beanName==null || beanName.equals(""))
			return field;
		return beanName;
	}

	public boolean isCache() {
		return cache;
	}

	public String getField() {
		return field;
	}

	public void setBeanName(String beanName) {
		this.beanName = beanName;
	}

	public void setCache(boolean cache) {
		this.cache = cache;
	}

	public void setField(String field) {
		this.field = field;
	}

}
