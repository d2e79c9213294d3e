/*
 * Checked business exception that carries either a plain message or a SysMessage whose key becomes
 * the message; with the plain form, sysMsg stays null.
 */
package com.tansun.easycare.common.exception;

/**
 * 业务异常，可带系统消息；模块运行框架提交事务后输出错误信息.
 */
public class BizException extends Exception {

	private static final long serialVersionUID = 1L;

	private SysMessage sysMsg;

	public BizException(String message) {
		super(message);
	}

	public BizException(SysMessage sysMsg) {
		super(sysMsg.getKey());
		this.sysMsg = sysMsg;
	}

	public SysMessage getSysMsg() {
		return sysMsg;
	}
}
