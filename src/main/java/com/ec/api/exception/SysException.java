/*
 * Unchecked exception that logs its message at error level as soon as it is constructed.
 */
package com.ec.api.exception;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 系统异常类
 * 
 */
public class SysException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private static final Log log = LogFactory.getLog(SysException.class.getName());

	private String message;

	public SysException(String message) {
		this.message = message;
		log.error(message);
	}
	
	/**
	 * The cause's message is appended in brackets, e.g. "Load failed" with cause "timeout" gives
	 * "Load failed [timeout]"; the cause itself is not passed to the superclass.
	 */
	public SysException(String message,Throwable e) {
		if (e!=null){
			this.message = message + " [" + e.getMessage()+"]";
		}
		else{
			this.message = message;
		}
		log.error(this.message);
	}

	@Override
	public String getMessage(){
		return this.message;
	}
}
