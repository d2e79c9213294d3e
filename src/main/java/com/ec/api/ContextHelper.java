package com.ec.api;

/**
 * 上下文帮助类
 * 
 */
public class ContextHelper {

	private static final ThreadLocal threadLocal = new ThreadLocal();

	/**
	 * Constuctor of ContextHlper.
	 */
	public ContextHelper() {
		super();
	}
    /**
     * gets ModuleContext.
     * 
     * @return The ModuleContext.
     */
	public static ModuleContext getContext() {
		return (ModuleContext) threadLocal.get();
	}
    /**
     * sets ModuleContext.
     * 
     * @param context
     *            The ModuleContext.
     */
	public static void setContext(ModuleContext context) {
		threadLocal.set(context);
	}

}
