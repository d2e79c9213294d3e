/*
 * Serves dropdown options by key from select definitions in an XML file, held in a static
 * synchronized map shared by every instance. Each lookup first calls loadSelectList, which parses
 * the file again only when its modification time is newer than the last load. Type "1" definitions
 * hold SQL that is run through the Hibernate template on every request. Type "2" definitions hold
 * a JSON array of [value, label] pairs, parsed once into ComboItems when the definition is built.
 * loadItems returns the raw text for any type other than "1".
 */
package com.ec.module;

import com.ec.api.ISelectItemsProvider;
import net.sf.json.JSONArray;
import com.ec.json.data.ComboItem;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.collections.map.HashedMap;
import org.hibernate.HibernateException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.orm.hibernate3.HibernateTemplate;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 下拉框选项的数据服务接口实现，从xml文件中加载配置选项，从配置中指定的sql定义中加载选项。
 * 
 * @see ISelectItemsProvider
 */
public class SelectItemService implements ISelectItemsProvider {

	/**
	 * Hibernate 模板类
	 */
	private HibernateTemplate template;

	/**
	 * 下拉框定义列表
	 */
	static Map map = Collections.synchronizedMap(new HashedMap());

	/**
	 * Time in milliseconds of the last parse attempt; the initial 0 makes the first lookup parse
	 * any existing file.
	 */
	static long lastLoad = 0;

	/**
	 * 下拉框定义配置文件
	 */
	String configFile = "selectList.xml";

	/**
	 * Fixed on the first lookup, so configFile has to be set before then to have any effect.
	 */
	String configPath = null;

	/**
	 * 加载下拉选项的定义文件。
	 */
	private synchronized void loadSelectList() {

		// Resolved once on first use from the class-path root, e.g. "/app/WEB-INF/classes/"
		// becomes "/app/WEB-INF/selectList.xml"; a root outside WEB-INF holds the file itself.
		if (this.configPath == null) {
			URL url = this.getClass().getClassLoader().getResource("");
			this.configPath = url.getPath();
			int index = this.configPath.indexOf("/WEB-INF");
			if (index >= 0) {
				this.configPath = this.configPath.substring(0, index)
						+ "/WEB-INF/" + configFile;
			} else {
				this.configPath = this.configPath + configFile;
			}
		}

		File file = new File(this.configPath);

		// A missing file leaves the map unchanged. Entries are only added or replaced, never
		// removed, so a select deleted from the file stays available until restart.
		if (file.exists() && file.lastModified() > lastLoad) {
			DocumentBuilderFactory domfactory;
			DocumentBuilder dombuilder;
			Document doc;
			try {
				domfactory = DocumentBuilderFactory.newInstance();
				// 禁止解析外部实体
				domfactory.setFeature(
						"http://xml.org/sax/features/external-general-entities",
						false);
				domfactory.setFeature(
						"http://xml.org/sax/features/external-parameter-entities",
						false);
				domfactory.setExpandEntityReferences(false);
				dombuilder = domfactory.newDocumentBuilder();
				doc = dombuilder.parse(new File(file.toURI()));

				NodeList selects = doc.getElementsByTagName("select");
				for (int i = 0; i < selects.getLength(); i++) {

					Node boNode = selects.item(i);
					// Each select element needs name, description and type attributes; a missing
					// one throws here, the catch below ends the loop, and entries already stored
					// stay in the map.
					String name = boNode.getAttributes().getNamedItem("name")
							.getNodeValue();
					String desc = boNode.getAttributes()
							.getNamedItem("description").getNodeValue();
					String type = boNode.getAttributes().getNamedItem("type")
							.getNodeValue();
					// The trimmed body is SQL for type "1" and JSON for type "2".
					String text = boNode.getTextContent().trim();

					SelectDef item = new SelectDef(name, text, desc, type);
					map.put(name, item);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Set even when parsing failed, so a broken file is not read again until it is
			// modified.
			lastLoad = new Date().getTime();
		}
	}

	/**
	 * 从sql生成下拉选项列表数据。
	 */
	private List makeList(String key, final String sql) {
		// Without a template, SQL definitions produce an empty list.
		if (template == null)
			return new ArrayList();

		return (List) template.execute(new HibernateCallback() {
			@Override
			public Object doInHibernate(Session session)
					throws HibernateException {
				// Native query; with two or more selected columns each row is an Object[], which
				// getSelectItems casts to and reads as id then label.
				SQLQuery query = session.createSQLQuery(sql);
				return query.list();
			}
		});
	}

	public HibernateTemplate getTemplate() {
		return template;
	}

	public void setTemplate(HibernateTemplate template) {
		this.template = template;
	}

	class SelectDef {
		String name;
		String text;
		String type;
		String desc;
		List<ComboItem> items;

		public SelectDef(String name, String text, String desc, String type) {
			super();
			this.desc = desc;
			this.name = name;
			this.text = text;
			this.type = type;

			// Only type "2" fills items; for example [["1","Yes"],["0","No"]] gives two
			// ComboItems, value "1" with label "Yes", then value "0" with label "No". Every other
			// type leaves items null.
			if (this.type.equals("2")) {
				JSONArray array = JSONArray.fromObject(this.text);
				items = new ArrayList<ComboItem>();
				for (int i = 0; i < array.size(); i++) {
					JSONArray row = (JSONArray) array.get(i);
					items.add(new ComboItem(row.get(0), row.getString(1),
							false));
				}
			}
		}
	}

	class SelectItem {
		String name;
		String id;

		public SelectItem(String id, String name) {
			super();
			this.name = name;
			this.id = id;
		}
	}

	@Override
	public Object loadItems(String key) {
		loadSelectList();
		// Unknown keys yield the string "[]" rather than null.
		SelectDef item = (SelectDef) map.get(key);
		if (item != null) {
			if (item.type.equals("1")) {
				return makeList(key, item.text);
			} else
				return item.text;
		} else
			return "[]";
	}

	@Override
	public List<ComboItem> getSelectItems(String key, Object params) {

		// Stays null for an unknown key.
		List result = null;

		loadSelectList();
		SelectDef item = (SelectDef) map.get(key);
		if (item != null) {
			if (item.type.equals("1")) {
				result = new ArrayList<ComboItem>();
				List rows = makeList(key, item.text);
				for (int i = 0; i < rows.size(); i++) {
					Object[] s = (Object[]) rows.get(i);
					// Rows with a null id or label are dropped rather than shown as empty options.
					if (s[0] == null || s[1] == null)
						continue;
					result.add(new ComboItem(s[0], s[1].toString(), false));
				}
				return result;
			} else {
				// Returns the cached list itself, so a caller that changes it changes what later
				// callers get.
				result = item.items;
			}
		}

		return result;
	}

	public String getConfigFile() {
		return configFile;
	}

	public void setConfigFile(String configFile) {
		this.configFile = configFile;
	}
}
