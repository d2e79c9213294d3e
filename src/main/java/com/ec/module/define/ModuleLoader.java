/*
 * Interface for loading a web app's module definitions and reloading one definition.
 */
package com.ec.module.define;

import com.ec.api.WebApp;

import java.util.Map;

/**
 * ModuleLoader. <p>
 * 模块加载器接口。
 */
public interface ModuleLoader {
	public Map load(WebApp app, boolean defer);

	public ModuleDef reloadDef(String path, String className);
}
