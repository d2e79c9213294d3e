/*
 * Checked exception for a module path with no definition; the message reads "Module  <path> not
 * found."
 */
package com.ec.api.exception;

/**
 *
 * 模块未找到异常类， 一般原因是没有模块定义
 */
public class ModuleNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;
	public ModuleNotFoundException(String modulePath) {
		super("Module  "+modulePath+" not found.");
	}

}
