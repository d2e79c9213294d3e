/*
 * Serializable user record holding only an Integer id, which is null until set.
 */
package com.tansun.easycare.org.model;

import java.io.Serializable;

/**
 * 当前登录用户，保存在会话属性 EC_CURRUSER 中.
 */
public class BasicPersonInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer id;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}
}
