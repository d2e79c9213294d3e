/*
 * One control rule for a form, read from an XML element: the role it applies to, a condition, and
 * comma-separated read fields, write fields and commands. The field lists become sets, while
 * commands stay an ordered list.
 */
package com.ec.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

/**
 * 表单控制：角色、文档权限条件、只读字段、可写字段、可用命令（逗号分隔）.
 */
public class EFormControl {

	private String wfaFormRole;

	private String wfaCondition;

	private Set wfaReadFields;

	private Set wfaWriteFields;

	private List wfaCommandFields;

	public EFormControl(Element element) {
		wfaFormRole = element.attributeValue("role");
		wfaCondition = element.attributeValue("condition");
		List read = split(element.attributeValue("read"));
		List write = split(element.attributeValue("write"));
		wfaReadFields = read == null ? null : new HashSet(read);
		wfaWriteFields = write == null ? null : new HashSet(write);
		wfaCommandFields = split(element.attributeValue("commands"));
	}

	/**
	 * Returns null rather than an empty list for a missing or blank value. Otherwise it trims and
	 * splits on commas and their surrounding spaces, so " x , y,z " gives [x, y, z]; the ArrayList
	 * wrapper makes the result resizable.
	 */
	static List split(String value) {
		if (value == null || value.trim().length() == 0)
			return null;
		return new ArrayList(Arrays.asList(value.trim().split("\\s*,\\s*")));
	}

	public String getWfaFormRole() {
		return wfaFormRole;
	}

	public String getWfaCondition() {
		return wfaCondition;
	}

	public Set getWfaReadFields() {
		return wfaReadFields;
	}

	public Set getWfaWriteFields() {
		return wfaWriteFields;
	}

	public List getWfaCommandFields() {
		return wfaCommandFields;
	}
}
