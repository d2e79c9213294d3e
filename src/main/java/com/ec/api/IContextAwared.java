package com.ec.api;

/**
 * 获取ModuleContext接口
 * 
 */
public interface IContextAwared {
	/**
	 * gets ModuleContext.
	 * 
	 * @return The ModuleContext.
	 */
	public ModuleContext getContext();

	/**
	 * sets ModuleContext.
	 * 
	 * @param context
	 *            The ModuleContext.
	 */
	public void setModuleContext(ModuleContext context);
}
