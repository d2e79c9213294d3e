/*
 * Mutable result of the permission checks for one user on one form: document popedom, read and
 * write field sets, allowed operations, and whether field control applies.
 */
package com.tansun.easycare.control.internal.impl;

import java.util.List;
import java.util.Set;

/**
 * 当前用户对表单的权限：文档权限(r/w/其他)、只读字段、可写字段、可用操作.
 */
public class OwnForm {

	/**
	 * The tests expect w, r or null here.
	 */
	private String documentPopedom;

	private Set readFields;

	private Set writeFields;

	private List operations;

	/**
	 * False by default; the tests expect false when the form has no intercepter and true when an
	 * intercepter's role hits a control.
	 */
	private boolean fieldControled;

	public String getDocumentPopedom() {
		return documentPopedom;
	}

	public void setDocumentPopedom(String documentPopedom) {
		this.documentPopedom = documentPopedom;
	}

	public Set getReadFields() {
		return readFields;
	}

	public void setReadFields(Set readFields) {
		this.readFields = readFields;
	}

	public Set getWriteFields() {
		return writeFields;
	}

	public void setWriteFields(Set writeFields) {
		this.writeFields = writeFields;
	}

	public List getOperations() {
		return operations;
	}

	public void setOperations(List operations) {
		this.operations = operations;
	}

	public boolean isFieldControled() {
		return fieldControled;
	}

	public void setFieldControled(boolean fieldControled) {
		this.fieldControled = fieldControled;
	}
}
