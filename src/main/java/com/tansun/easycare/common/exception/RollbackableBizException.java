/*
 * Adds no state of its own; only its type sets it apart from BizException.
 */
package com.tansun.easycare.common.exception;

/**
 * 需要回滚事务的业务异常.
 */
public class RollbackableBizException extends BizException {

	private static final long serialVersionUID = 1L;

	public RollbackableBizException(String message) {
		super(message);
	}

	public RollbackableBizException(SysMessage sysMsg) {
		super(sysMsg);
	}
}
