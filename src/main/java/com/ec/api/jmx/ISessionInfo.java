/*
 * Management view of one session: id, creation time and bean infos.
 */
package com.ec.api.jmx;

import java.util.Date;
import java.util.List;

/**
 * SESSION信息访问接口
 * 
 */
public interface ISessionInfo {
	public List getBeanInfos();

	public Date getCreateTime();

	public String getId();
}
