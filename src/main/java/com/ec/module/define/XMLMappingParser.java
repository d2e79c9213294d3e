/*
 * Reads the XML file kept beside a module class on the classpath and copies its settings into a
 * ModuleDef. The root element's cache attribute becomes the ModuleInfo; the bean, init and event
 * child elements become BeanInfo entries, init methods and EventInfo entries. Method names are
 * resolved on the module class; a missing required attribute, a method that cannot be found or
 * unreadable XML raises SysException with the file path. A class without such a file leaves the
 * ModuleDef unchanged.
 */
package com.ec.module.define;

import com.ec.api.WebApp;
import com.ec.api.exception.SysException;
import com.ec.util.Utils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * MappingParser implements.<p>
 * 模块xml定义文件解析器。
 */
public class XMLMappingParser implements MappingParser {
	/** bean node. */
	private static final String BEAN = "bean";
	/** init node. */
	private static final String INIT = "init";
	/** event node. */
	private static final String EVENT = "event";
	/** module attribute cache node. */
	private static final String MODULE_CACHE = "cache";
	/** attribute node value. */
	private static final String TRUE = "true";

	/** bean attribute field node. */
	private static final String BEAN_FIELD = "field";
	/** bean attribute name node. */
	private static final String BEAN_NAME = "name";
	/** bean attribute cache node. */
	private static final String BEAN_CACHE = "cache";

	/** event attribute method node. */
	private static final String EVENT_METHOD = "method";
	/** event attribute name node. */
	private static final String EVENT_NAME = "name";
	/** event attribute field node. */
	private static final String EVENT_FIELD = "field";
	/** event attribute ref node. */
	private static final String EVENT_REF = "ref";

	/** init type method node. */
	private static final String INIT_METHOD = "method";
	/** initType node. */
	private static final String INIT_TYPE = "type";
	/** init type html node value. */
	private static final String INIT_HTML = "html";

	public XMLMappingParser() {

	}

	/**
	 * ModuleDef的bean、init、event定义。
	 */
	public void parse(ModuleDef def, Class theClass) {
		// Builds an absolute resource path from the class name. For example, com.a.Order gives
		// "/com/a/Order.xml", looked up through ModuleClasspathLoader's class.
		String temp = "/" + theClass.getName().replace('.', '/') + ".xml";
		URL url = ModuleClasspathLoader.class.getResource(temp);
		if (url == null) {
			return;
		}
		Document doc = null;
		try {
			doc = DocumentHelper.parseText(Utils.read(url));
		} catch (DocumentException e) {
			e.printStackTrace();
			throw new SysException("Parse XML error. " + url.getPath());
		} catch (IOException e) {
			e.printStackTrace();
			throw new SysException("Parse XML error. " + url.getPath());
		}

		Element root = doc.getRootElement();
		// When the file exists, a ModuleInfo is set before beans, inits and events are read; it
		// has cache true only for a "true" attribute in any case.
		loadModuleInfo(def, root);
		loadBean(def, root.elements(BEAN), theClass, url);
		loadInit(def, root.elements(INIT), theClass, url);
		loadEvents(def, root.elements(EVENT), theClass, url);
	}

	public void loadModule(Map map, WebApp app, boolean defer) {
	}

	/**
	 * 装载事件
	 */
	private void loadEvents(ModuleDef def, List list, Class theClass, URL url) {
		if (list == null) {
			return;
		}

		for (int i = 0; i < list.size(); i++) {
			Element element = (Element) list.get(i);
			String methodName = element.attributeValue(EVENT_METHOD);
			if (methodName == null) {
				throw new SysException("Must set 'method' attribute in 'event' element.[" + url.getPath() + "]");
			}

			Method method = null;
			try {
				// getMethod with no parameter types finds only a public method taking no
				// arguments, inherited ones included; overloads that take parameters are not
				// matched.
				method = theClass.getMethod(methodName);
			} catch (SecurityException e) {
				e.printStackTrace();
				throw new SysException("Get method [" + methodName + "] error in class " + theClass.getName() + ". [" + url.getPath() + "]");
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				throw new SysException("Method [" + methodName + "] not found in class " + theClass.getName() + ". [" + url.getPath() + "]");
			}

			EventInfo info = new EventInfo();
			String event = element.attributeValue(EVENT_NAME);
			// Blank names are rejected. The comma-separated parts are not trimmed: "click,change"
			// gives {"click","change"}, while "click, change" gives {"click"," change"}.
			if (event == null || event.trim().length() < 1) {
				throw new SysException("Must set 'name' attribute in 'event' element.[" + url.getPath() + "]");
			} else {
				info.setEvent(event.split(","));
			}

			String field = element.attributeValue(EVENT_FIELD);
			if (field == null || field.trim().length() < 1) {
				throw new SysException("Must set 'field' attribute in 'event' element.[" + url.getPath() + "]");
			} else {
				// The same comma splitting applies to fields; each resulting field name becomes a
				// key in the ModuleDef event map.
				info.setField(field.split(","));
			}

			String ref = element.attributeValue(EVENT_REF);
			// ref is optional; when absent or blank, setRef is never called and the EventInfo
			// keeps its default.
			if (ref != null && ref.trim().length() > 0) {
				info.setRef(ref.split(","));
			}

			info.setMethod(method);
			// Registers the event under every field it names.
			def.add(info);
		}
	}

	/**
	 * 装载init
	 */
	private void loadInit(ModuleDef def, List list, Class theClass, URL url) {
		if (list == null) {
			return;
		}

		for (int i = 0; i < list.size(); i++) {
			Element element = (Element) list.get(i);
			String methodName = element.attributeValue(INIT_METHOD);
			// Only a missing attribute is caught here; an empty name reaches getMethod and is
			// reported as not found.
			if (methodName == null) {
				throw new SysException("Must set 'method' attribute in 'init' element.[" + url.getPath() + "]");
			}
			Method method = null;
			try {
				method = theClass.getMethod(methodName);
			} catch (SecurityException e) {
				e.printStackTrace();
				throw new SysException("Get method [" + methodName + "] error in class " + theClass.getName() + ". [" + url.getPath() + "]");
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				throw new SysException("Method [" + methodName + "] not found in class " + theClass.getName() + ". [" + url.getPath() + "]");
			}

			String type = element.attributeValue(INIT_TYPE);
			// type "html" in any case selects the html init method; any other or missing type
			// selects the form init method. With several init elements of one type, the last one
			// read wins.
			if (type != null && type.equalsIgnoreCase(INIT_HTML)) {
				def.setHtmlInitMethod(method);
			} else {
				def.setFormInitMethod(method);
			}
		}
	}

	/**
	 * 装载bean
	 */
	private void loadBean(ModuleDef def, List list, Class theClass, URL url) {
		if (list == null) {
			return;
		}

		for (int i = 0; i < list.size(); i++) {
			Element element = (Element) list.get(i);

			BeanInfo info = new BeanInfo();

			String fieldName = element.attributeValue(BEAN_FIELD);
			// The field attribute must be present but may be empty; no further check is made.
			if (fieldName == null) {
				throw new SysException("Must set 'field' attribute in 'bean' element.[" + url.getPath() + "]");
			}

			String beanName = element.attributeValue(BEAN_NAME);
			// A blank name is ignored, leaving BeanInfo's default bean name.
			if (beanName != null && beanName.trim().length() > 0) {
				info.setBeanName(beanName);
			}

			String cacheValue = element.attributeValue(BEAN_CACHE);
			// "true" in any case sets caching on; any other present value sets it off; an absent
			// attribute leaves BeanInfo's default.
			if (cacheValue != null) {
				if (cacheValue.equalsIgnoreCase(TRUE)) {
					info.setCache(true);
				} else {
					info.setCache(false);
				}
			}

			info.setField(fieldName);
			def.add(info);
		}
	}

	/**
	 * 装载模块信息
	 */
	private void loadModuleInfo(ModuleDef def, Element root) {
		if (root == null) {
			return;
		}

		ModuleInfo info = new ModuleInfo();

		// Same rule as for beans: a missing attribute leaves the ModuleInfo default.
		String cacheValue = root.attributeValue(MODULE_CACHE);
		if (cacheValue != null) {
			if (cacheValue.equalsIgnoreCase(TRUE)) {
				info.setCache(true);
			} else {
				info.setCache(false);
			}
		}

		def.setModuleInfo(info);
	}

}
