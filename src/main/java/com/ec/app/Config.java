/*
 * Abstract key/value configuration with one shared instance; getInstance returns null until code
 * in this package assigns the package-private field.
 */
package com.ec.app;

/**
 * 应用配置文件
 * 
 */
public abstract class Config {

	static Config instance;

	public static Config getInstance() {
		return instance;
	}


	public abstract void load();

	public abstract String get(String key);

	public abstract String set(String key, String value);

}
