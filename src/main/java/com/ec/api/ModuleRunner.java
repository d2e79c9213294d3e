package com.ec.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 容器接口定义
 * 
 */
public interface ModuleRunner {
	void run(HttpServletRequest paramHttpServletRequest,
			HttpServletResponse paramHttpServletResponse);

	void addListener(ModuleRunnerListener paramModuleRunnerListener);

	void removeListener(ModuleRunnerListener paramModuleRunnerListener);

}
