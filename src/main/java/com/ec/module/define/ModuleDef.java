/*
 * Holds one module's definition: its class, path and name, the form and html page sources and
 * their Velocity templates, per-field event settings, bean settings, init methods and a
 * ModuleInfo. XMLMappingParser fills the events, beans, init methods and ModuleInfo from the
 * module's XML file. create() builds a module instance from the class and, when ModuleInfo asks
 * for caching, keeps the first instance and returns it from then on. Events are grouped by field
 * name into FieldEventInfo entries, so getEvent looks up the field first and then the event name.
 * The event map and bean list are created on the first add, so their getters return null until
 * then.
 */
package com.ec.module.define;

import com.ec.api.exception.SysException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.velocity.Template;

/**
 * Module define. <p>
 * 表示一个模块定义，包括javaClass，页面定义，视图定义信息。
 */
public class ModuleDef {

	private String name;

	private String path;

	/**
	 * Instantiated by create(); when null, create() returns null unless an instance is already
	 * cached.
	 */
	private Class moduleClass;

	/**
	 * form page template string.
	 */
	private String pageDef;

	/**
	 * velocity template.
	 */
	private Template pageTemplate;

	/** html page path. */
	private String htmlPage;
	
	/**
	 * html page template string.
	 */
	private String htmlDef;

	/**
	 * velocity template.
	 */
	private Template htmlTemplate;

	/**
	 * html visibility define.
	 */
	private Map visibilitys;

	/**
	 * 所有事件设置，key=字段名，value=FieldEventInfo.
	 */
	private Map events;

	/**
	 * 所有模块Bean定义，元素为BeanInfo.
	 */
	private List beans;

	/**
	 * 模块相关的一些配置信息.
	 */
	private ModuleInfo moduleInfo;

	/**
	 * 缓存的模块实例.
	 */
	private Object cacheModule;

	/**
	 * 一般表单初始化页面的方法.
	 */
	private Method formInitMethod;
	/**
	 * html初始化页面的方法.
	 */
	private Method htmlInitMethod;

	public ModuleDef() {
	}

	public ModuleDef(String path, String name, Class moduleClass) {
		this.path = path;
		this.name = name;
		this.moduleClass = moduleClass;
	}

	/**
	 * A null name prints as "null". For example, name "order" and path "/a/b" give
	 * "order[path=/a/b]".
	 */
	public String toString() {
		return name + "[path=" + path + "]";
	}

	public Class getModuleClass() {
		return moduleClass;
	}

	public void setModuleClass(Class moduleClass) {
		this.moduleClass = moduleClass;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}


	/**
	 * 创建模块实例；缓存模式下始终返回同一个实例。
	 */
	public Object create() {
		try {
			// The cached instance is checked first, so once set it is returned even if moduleClass
			// or the cache setting changes afterwards.
			if (cacheModule != null) {
				return cacheModule;
			}

			if (moduleClass == null) {
				return null;
			}
			// Needs an accessible no-argument constructor; any failure here is printed and
			// rethrown as a SysException naming the class.
			Object obj = moduleClass.newInstance();
			// The cache flag is read at creation time, so an instance made before a caching
			// ModuleInfo is set is not kept.
			if (isCache()) {
				cacheModule = obj;
			}
			return obj;
		} catch (Exception e) {
			e.printStackTrace();
			throw new SysException("Instance module class " + moduleClass + " error.");
		}
	}

	/**
	 * False when no ModuleInfo has been set, so a definition without one never caches its
	 * instance.
	 */
	public boolean isCache() {
		if (moduleInfo != null && moduleInfo.isCache()) {
			return true;
		} else {
			return false;
		}
	}

	public Object getCacheModule() {
		return cacheModule;
	}

	/**
	 * An event that names several fields is registered under each of them. For example, fields
	 * {"a","b"} put or reuse a FieldEventInfo for "a" and one for "b", and both receive the same
	 * EventInfo.
	 */
	public void add(EventInfo info) {
		if (events == null) {
			events = new HashMap();
		}
		String[] fields = info.getField();
		for (int i = 0; i < fields.length; i++) {
			String field = fields[i];
			FieldEventInfo fieldEvent = (FieldEventInfo) events.get(field);
			if (fieldEvent == null) {
				fieldEvent = new FieldEventInfo(field);
				events.put(field, fieldEvent);
			}
			fieldEvent.add(info);
		}
	}

	public String getPageDef() {
		return pageDef;
	}

	/**
	 * Stores only the braced part extracted by parser(), and throws SysException when the text has
	 * no "{" or no "}".
	 */
	public void setPageDef(String formDef) {
		this.pageDef = parser(formDef);
	}

	/**
	 * extract the part of formDef from the first "{" to the last "}".
	 */
	public static String parser(String form) {
		// Outermost braces are used. For example, "var f = {a:{b:1}};" gives first=8 and last=16,
		// so the result is "{a:{b:1}}".
		int first = form.indexOf("{");
		int last = form.lastIndexOf("}");

		if (first != -1 && last != -1) {
			return form.substring(first, last + 1);
		} else {
			throw new SysException("form format error.");
		}
	}

	public Method getFormInitMethod() {
		return formInitMethod;
	}

	public void setFormInitMethod(Method formInitMethod) {
		this.formInitMethod = formInitMethod;
	}

	public Method getHtmlInitMethod() {
		return htmlInitMethod;
	}

	public void setHtmlInitMethod(Method htmlInitMethod) {
		this.htmlInitMethod = htmlInitMethod;
	}

	public Map getEvents() {
		return events;
	}

	/**
	 * Returns null when no event was ever added or the field has none; otherwise
	 * FieldEventInfo.get decides the match by event name.
	 */
	public EventInfo getEvent(String fieldName, String eventName) {
		if (events == null) {
			return null;
		}
		FieldEventInfo info = (FieldEventInfo) events.get(fieldName);
		if (info == null) {
			return null;
		}

		return info.get(eventName);
	}

	/**
	 * Beans keep the order they were added in; no check is made for duplicates.
	 */
	public void add(BeanInfo info) {
		if (beans == null) {
			beans = new ArrayList();
		}
		beans.add(info);
	}

	public List getBeans() {
		return beans;
	}

	public void setModuleInfo(ModuleInfo moduleInfo) {
		this.moduleInfo = moduleInfo;
	}

	public ModuleInfo getModuleInfo() {
		return moduleInfo;
	}

	public void setPageTemplate(Template formTemplate) {
		this.pageTemplate = formTemplate;
	}

	public Template getPageTemplate() {
		return pageTemplate;
	}

	public String getHtmlDef() {
		return htmlDef;
	}

	public void setHtmlDef(String htmlDef) {
		this.htmlDef = htmlDef;
	}

	public Template getHtmlTemplate() {
		return htmlTemplate;
	}

	public void setHtmlTemplate(Template htmlTemplate) {
		this.htmlTemplate = htmlTemplate;
	}

	public Map getVisibilitys() {
		return visibilitys;
	}

	public void setVisibilitys(Map visibilitys) {
		this.visibilitys = visibilitys;
	}

	public String getHtmlPage() {
		return htmlPage;
	}

	public void setHtmlPage(String htmlPage) {
		this.htmlPage = htmlPage;
	}
}
