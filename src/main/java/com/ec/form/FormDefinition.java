/*
 * Loads every form element under the XML root into a fresh path-to-FormConfig map and assigns it
 * only after the whole file has been read. A parse error or a form config error therefore leaves
 * the previously loaded forms in place.
 */
package com.ec.form;

import com.ec.api.exception.SysException;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 表单定义：从XML文件读取所有表单配置，每个form元素一个表单，按路径保存.
 */
public class FormDefinition {

	private static Map forms = new HashMap();

	public static void load(InputStream in) {
		Map map = new HashMap();
		try {
			Element root = new SAXReader().read(in).getRootElement();
			for (Iterator iter = root.elementIterator("form"); iter.hasNext();) {
				FormConfig conf = new FormConfig((Element) iter.next());
				// A later form with the same path replaces an earlier one in the map.
				map.put(conf.getPath(), conf);
			}
		} catch (DocumentException e) {
			throw new SysException("Parse form definition error.", e);
		}
		forms = map;
	}

	/**
	 * @return 路径-FormConfig
	 */
	public static Map getAllFormObject() {
		return forms;
	}
}
