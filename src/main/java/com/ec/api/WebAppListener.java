package com.ec.api;

/**
 * 启动集成容器监听接口定义.
 *
 */
public interface WebAppListener {
    /**
     * 初始化集成容器过程中调用.
     *
     * @param app 集成容器
     */
	void init(WebApp app);

	/**
	 * 销毁集成容器过程中调用.
	 *
	 * @param app
	 */
	void destroyed(WebApp app);
}
