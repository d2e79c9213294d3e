/*
 * Callbacks around request handling: onRequest gets target, action and command before handling;
 * afterwards onSuccess or onError gets the result and module context, plus the throwable on error.
 */
package com.ec.api;

import com.tansun.easycare.common.exception.BizException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 容器监听接口定义
 * 
 */
public interface ModuleRunnerListener {

    /**
     * 处理HTTP请求.
     */
	boolean onRequest(String target, String action,String command, HttpServletRequest request,
			HttpServletResponse response) throws BizException;

	boolean onSuccess(String target,HttpServletRequest request,
			HttpServletResponse response,Object result, ModuleContext context);

	boolean onError(String target,HttpServletRequest request,
			HttpServletResponse response,Object result, ModuleContext context,Throwable e);


}
