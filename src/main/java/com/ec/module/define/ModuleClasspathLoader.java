/*
 * Builds module definitions from the classpath. load starts from the configured path-to-class
 * mappings and lets each parser add more. It then returns either that name map, when defer is set,
 * or a ModuleDef for every entry via reloadDef. reloadDef loads the class, reads the .js and .html
 * resources next to it, compiles each as a Velocity template when it holds $ or #, and then lets
 * each parser enrich the definition. One Velocity runtime is created lazily for the first template
 * and reused afterwards.
 */
package com.ec.module.define;

import com.ec.api.WebApp;
import com.ec.api.exception.SysException;
import com.ec.util.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.runtime.RuntimeInstance;

/**
 * 从类路径加载模块：路径=类名的映射及各MappingParser提供的模块；
 * 模块类旁的 &lt;类名&gt;.js 为页面定义，&lt;类名&gt;.html 为html定义，含$或#时作为Velocity模板。
 */
public class ModuleClasspathLoader implements ModuleLoader {

	private static final String PATH_CONFIG = "file.resource.loader.path";

	/** 路径=模块类全名 */
	private Properties mappings = new Properties();

	/** 模块定义解析器 */
	private List parsers;

	private Properties velocityConfig = new Properties();

	private RuntimeInstance velocity;

	/**
	 * defer为true时返回路径-类名，否则返回路径-ModuleDef.
	 */
	public Map load(WebApp app, boolean defer) {
		// Defaults the Velocity file loader path to the application home only when it is not
		// configured. This must happen before the first template creates the runtime, because the
		// runtime reads this config only once.
		if (velocityConfig.get(PATH_CONFIG) == null)
			velocityConfig.put(PATH_CONFIG, app.getHome());
		// Copies the mappings so that parsers add entries to this call's map and never change the
		// configured Properties.
		Map paths = new HashMap(mappings);
		if (parsers != null) {
			for (int i = 0; i < parsers.size(); i++) {
				((MappingParser) parsers.get(i)).loadModule(paths, app, defer);
			}
		}
		if (defer)
			return paths;
		Map defs = new HashMap();
		Iterator iter = paths.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			defs.put(entry.getKey(), reloadDef((String) entry.getKey(), (String) entry.getValue()));
		}
		return defs;
	}

	public ModuleDef reloadDef(String path, String className) {
		Class theClass;
		try {
			theClass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new SysException("Module class " + className + " not found.", e);
		}
		ModuleDef def = new ModuleDef(path, className, theClass);
		// Simple name from the fully qualified name: com.ec.example.HelloModule gives HelloModule,
		// so the loader looks for HelloModule.js and HelloModule.html.
		String simpleName = className.substring(className.lastIndexOf('.') + 1);

		String page = read(theClass, simpleName + ".js");
		if (page != null) {
			def.setPageDef(page);
			if (isTemplate(page))
				def.setPageTemplate(createTemplate(simpleName + ".js", page));
		}
		String html = read(theClass, simpleName + ".html");
		if (html != null) {
			def.setHtmlDef(html);
			if (isTemplate(html))
				def.setHtmlTemplate(createTemplate(simpleName + ".html", html));
		}

		if (parsers != null) {
			for (int i = 0; i < parsers.size(); i++) {
				((MappingParser) parsers.get(i)).parse(def, theClass);
			}
		}
		return def;
	}

	/**
	 * A $ or # anywhere in the text, even inside a string literal, makes it a template.
	 */
	private static boolean isTemplate(String text) {
		return text.indexOf('$') > -1 || text.indexOf('#') > -1;
	}

	private static String read(Class theClass, String name) {
		// A relative resource name resolves in the class's own package, so the file must sit next
		// to the class.
		URL url = theClass.getResource(name);
		if (url == null)
			return null;
		try {
			return Utils.read(url);
		} catch (IOException e) {
			throw new SysException("Read " + url + " error.", e);
		}
	}

	/**
	 * 由文本创建Velocity模板.
	 */
	public synchronized Template createTemplate(String name, String text) {
		try {
			// Because the method is synchronized, concurrent callers create and initialize the
			// shared runtime only once.
			if (velocity == null) {
				velocity = new RuntimeInstance();
				velocity.init(velocityConfig);
			}
			Template template = new Template();
			template.setName(name);
			template.setRuntimeServices(velocity);
			template.setData(velocity.parse(new StringReader(text), name));
			template.initDocument();
			return template;
		} catch (Exception e) {
			throw new SysException("Create template " + name + " error.", e);
		}
	}

	public Properties getVelocityConfig() {
		return velocityConfig;
	}

	public void setVelocityConfig(Properties velocityConfig) {
		this.velocityConfig = velocityConfig;
	}

	public void setMappings(Properties mappings) {
		this.mappings = mappings;
	}

	public void setParsers(List parsers) {
		this.parsers = parsers;
	}
}
