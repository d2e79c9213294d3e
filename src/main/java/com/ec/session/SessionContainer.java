/*
 * Maps ids to HttpSession objects so callers can add, remove, count and list them.
 */
package com.ec.session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class SessionContainer {
	/** 存储session的容器 */
	private Map sessionMap = new HashMap();

	/**
	 * 加入session对象
	 * @param id
	 * @param session
	 */
	public void put(String id, HttpSession session) {
		// A repeated id replaces the earlier session and leaves the size unchanged.
		sessionMap.put(id, session);
	}

	/**
	 * 移除session
	 * @param id
	 */
	public void remove(String id) {
		sessionMap.remove(id);
	}

	/**
	 * 返回存放的所有session
	 * @return
	 */
	public List getSessions() {
		List list = new ArrayList();
		// Copies the values into a new list, so editing it leaves the map untouched.
		list.addAll(sessionMap.values());
		return list;
	}

	/**
	 * 返回存放session列表的大小
	 * @return
	 */
	public int getSize() {
		return sessionMap.size();
	}

}
