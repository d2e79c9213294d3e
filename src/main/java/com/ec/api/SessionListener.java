package com.ec.api;

import javax.servlet.http.HttpSession;

/**
 * HTTP会话信息监听接口
 *  
 */
public interface SessionListener {
	/**
	 * 增加新对话
	 * @param session
	 */
	public void addSession(HttpSession session);
	/**
	 * 删除将被清除的对话
	 * @param session
	 */
	public void removeSession(HttpSession session);

}
