package com.ec.module.define;

/**
 * 模块配置信息：是否缓存模块实例.
 */
public class ModuleInfo {

	/**
	 * Holds a module's cache flag, which is false unless set.
	 */
	private boolean cache;

	public boolean isCache() {
		return cache;
	}

	public void setCache(boolean cache) {
		this.cache = cache;
	}
}
