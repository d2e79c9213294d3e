/*
 * Parses one form XML element into its configuration. Attributes give the path, module class,
 * handler type, cache flag and init method. The data and intercepter attributes are resolved by
 * class name at load time, and the intercepter is instantiated once and then shared. Child
 * elements are read in document order: bean and event become string arrays, command becomes
 * trimmed text, control becomes an EFormControl, and default-control becomes the fallback rule.
 * Each list stays null until its first item is added.
 */
package com.ec.form;

import com.ec.api.exception.SysException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * 一个表单的配置：路径、模块类、处理器类型、缓存、初始化方法、数据类、拦截器、bean、事件、命令及表单控制.
 */
public class FormConfig {

	private String path;

	private String moduleClass;

	private String type;

	private boolean cache;

	private String initMethod;

	private Class innerDataClass;

	private IFormIntercepter intercepterClass;

	/** 元素为 {field, name} */
	private List beanConfigs;

	/** 元素为 {event names, fields, method, ref, target} */
	private List eventConfigs;

	private List wfaCommands;

	private List formControls;

	private EFormControl defaultControl;

	public FormConfig(Element element) {
		path = element.attributeValue("path");
		moduleClass = element.attributeValue("class");
		type = element.attributeValue("type");
		// Only a case-insensitive "true" enables caching; a missing attribute or any other value
		// means false.
		cache = "true".equalsIgnoreCase(element.attributeValue("cache"));
		initMethod = element.attributeValue("init");
		// A missing class, a failed instantiation, or an intercepter class that does not implement
		// IFormIntercepter all become one SysException naming the form path.
		try {
			String data = element.attributeValue("data");
			if (data != null)
				innerDataClass = Class.forName(data);
			String intercepter = element.attributeValue("intercepter");
			if (intercepter != null)
				intercepterClass = (IFormIntercepter) Class.forName(intercepter).newInstance();
		} catch (Exception e) {
			throw new SysException("Form " + path + " config error.", e);
		}
		for (Iterator iter = element.elementIterator(); iter.hasNext();) {
			Element child = (Element) iter.next();
			// Children with any other name are skipped without error.
			String name = child.getName();
			if (name.equals("bean")) {
				beanConfigs = add(beanConfigs, new String[] { child.attributeValue("field"), child.attributeValue("name") });
			} else if (name.equals("event")) {
				eventConfigs = add(eventConfigs, new String[] { child.attributeValue("name"), child.attributeValue("field"),
						child.attributeValue("method"), child.attributeValue("ref"), child.attributeValue("target") });
			} else if (name.equals("command")) {
				wfaCommands = add(wfaCommands, child.getTextTrim());
			} else if (name.equals("control")) {
				formControls = add(formControls, new EFormControl(child));
			} else if (name.equals("default-control")) {
				// If a form has several default-control children, each replaces the previous one,
				// so only the last one counts.
				defaultControl = new EFormControl(child);
			}
		}
	}

	/**
	 * Creates the list lazily, so a getter returns null, not an empty list, when the form has no
	 * such child.
	 */
	private static List add(List list, Object item) {
		if (list == null)
			list = new ArrayList();
		list.add(item);
		return list;
	}

	public String getPath() {
		return path;
	}

	public String getModuleClass() {
		return moduleClass;
	}

	public String getType() {
		return type;
	}

	public boolean isCache() {
		return cache;
	}

	public String getInitMethod() {
		return initMethod;
	}

	public Class getInnerDataClass() {
		return innerDataClass;
	}

	public IFormIntercepter getIntercepterClass() {
		return intercepterClass;
	}

	public List getBeanConfigs() {
		return beanConfigs;
	}

	public List getEventConfigs() {
		return eventConfigs;
	}

	public List getWfaCommands() {
		return wfaCommands;
	}

	public List getFormControls() {
		return formControls;
	}

	public EFormControl getDefaultControl() {
		return defaultControl;
	}
}
