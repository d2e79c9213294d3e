/*
 * Example module: init fills the colors and persons lists from the injected select-items provider,
 * and greet turns the name field into a localized greeting.
 */
package com.ec.example;

import com.ec.api.ISelectItemsProvider;
import com.ec.module.AbstractModule;

/**
 * 示例模块 /example/hello.do：初始化填充下拉框，greet按钮按姓名生成问候语.
 */
public class HelloModule extends AbstractModule {

	private ISelectItemsProvider selectItems;

	public void setSelectItems(ISelectItemsProvider selectItems) {
		this.selectItems = selectItems;
	}

	public void init() {
		setFieldValue("colors", selectItems.getSelectItems("colors", null));
		setFieldValue("persons", selectItems.getSelectItems("persons", null));
	}

	public void greet() {
		String name = getStringFieldValue("name");
		// A null, empty or blank name such as "  " sets the required message on name; otherwise
		// the trimmed name becomes the greeting's only parameter.
		if (name == null || name.trim().length() == 0) {
			setValidMsg("name", getLocaleMessage("example.name.required"));
		} else {
			setFieldValue("greeting", getLocaleMessage("example.greeting", new Object[] { name.trim() }));
		}
	}
}
