package com.ec.api;

import com.tansun.easycare.control.IAuthForm;

/**
 * EasyCare页面接口定义.
 */
public interface IExtForm extends IAuthForm,IContextAwared {
    /**
     * 页面初始化
     */
	void initFormControl();
    /**
     * 缺省执行方法
     */
	public String defaultAction() throws Exception;
}
