/*
 * A form under permission control: its id and the current user's OwnForm, which callers set and
 * read.
 */
package com.tansun.easycare.control;

import com.tansun.easycare.control.internal.impl.OwnForm;

/**
 * 受权限控制的表单：表单标识及当前用户的表单权限.
 */
public interface IAuthForm {

	String getFormId();

	OwnForm getOwnform();

	void setOwnform(OwnForm ownform);
}
