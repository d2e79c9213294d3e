package com.ec.it.modules;

import com.ec.module.AbstractModule;

/** A module with an html definition (HtmlModule.html) instead of a page. */
public class HtmlModule extends AbstractModule {

	public void init() {
		setFieldValue("greeting", "Hi " + getParameter("who"));
	}
}
