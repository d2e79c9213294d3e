/*
 * Contract for turning module definitions into ModuleDef metadata and registering module classes
 * by path.
 */
package com.ec.module.define;

import com.ec.api.WebApp;

import java.util.Map;

/**
 * 模块定义解析类，解析成内存元数据的实例。
 * 
 * @see ModuleDef
 */
public interface MappingParser {
	/**
	 * Separator for multi-valued attributes.
	 */
	public static final String SPLIT_CHAR = ",";
	
	public void parse(ModuleDef def, Class theClass);
	/**
	 * 将模块加入到缓存
	 */
	public void loadModule(Map map, WebApp app,boolean defer);
}
