/*
 * Entry point that handles one HTTP request/response pair, with listeners that can be added and
 * removed.
 */
package com.ec.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 容器接口定义
 * 
 */
public interface ModuleRunner {
	void run(HttpServletRequest request,
			HttpServletResponse response);

	void addListener(ModuleRunnerListener listener);

	void removeListener(ModuleRunnerListener listener);

}
