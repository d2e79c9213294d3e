/*
 * Select option fixed at construction: id can hold a value of any type, text is displayed, and
 * selected marks the preselected entry.
 */
package com.ec.json.data;

/**
 * 下拉框选项：值、显示文本及是否选中.
 */
public class ComboItem {

	private Object id;

	private String text;

	private boolean selected;

	public ComboItem(Object id, String text, boolean selected) {
		this.id = id;
		this.text = text;
		this.selected = selected;
	}

	public Object getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public boolean isSelected() {
		return selected;
	}
}
