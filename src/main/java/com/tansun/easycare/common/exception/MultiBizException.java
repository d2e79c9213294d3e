/*
 * Business exception that collects other BizExceptions in the order they are added; the list
 * starts empty, and getExceptionList returns the live list itself.
 */
package com.tansun.easycare.common.exception;

import java.util.ArrayList;
import java.util.List;

/**
 * 多个业务异常的集合；其中有可回滚异常时回滚事务.
 */
public class MultiBizException extends BizException {

	private static final long serialVersionUID = 1L;

	private List exceptionList = new ArrayList();

	public MultiBizException(String message) {
		super(message);
	}

	public void add(BizException e) {
		exceptionList.add(e);
	}

	public List getExceptionList() {
		return exceptionList;
	}
}
