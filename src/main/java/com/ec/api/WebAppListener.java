package com.ec.api;

/**
 * 启动集成容器监听接口定义.
 *
 */
public interface WebAppListener {
    /**
     * 初始化集成容器过程中调用.
     *
     * @param paramWebApp 集成容器
     */
	void init(WebApp paramWebApp);

	/**
	 * 销毁集成容器过程中调用.
	 *
	 * @param paramWebApp
	 */
	void destroyed(WebApp paramWebApp);
}
