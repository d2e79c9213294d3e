/*
 * Serializable snapshot of one HTTP session, filled by AppMBean.querySessionInfos with its id, its
 * creation time and a lazily created list of attribute BeanInfos.
 */
package com.ec.jmx;

import com.ec.api.jmx.IBeanInfo;
import com.ec.api.jmx.ISessionInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SessionInfo implements ISessionInfo, Serializable{
	private static final long serialVersionUID = 1L;
	private String id;
	private Date createTime;
	private List beans;
	

	public String toString() {
		return id + '(' + createTime + ')' + beans;
	}

	/**
	 * Returns null when no bean was ever added.
	 */
	public List getBeanInfos() {
		return beans;
	}
	
	/**
	 * Creates the list on the first add, so a session without attributes keeps beans null.
	 */
	public void addBeanInfo(IBeanInfo beanInfo){
		if(beans==null)
			beans = new ArrayList();
		beans.add(beanInfo);
	}
	
	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
