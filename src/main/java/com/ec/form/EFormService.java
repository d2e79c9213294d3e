/*
 * Spring entry point to form definitions: construction stores the instance in a static field,
 * setting the config resource loads every form into FormDefinition, and lookups go by form path.
 */
package com.ec.form;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.core.io.Resource;

/**
 * 表单配置服务，Spring装载时设置静态实例并读取表单定义.
 */
public class EFormService {

	public static EFormService instance;

	public EFormService() {
		instance = this;
	}

	public void setConfigLocation(Resource config) throws IOException {
		InputStream in = config.getInputStream();
		try {
			FormDefinition.load(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Returns null for a path that the loaded file does not define.
	 */
	public FormConfig getFormConfiguration(String path) {
		return (FormConfig) FormDefinition.getAllFormObject().get(path);
	}
}
