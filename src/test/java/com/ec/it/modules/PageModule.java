/*
 * Registers two custom forms on the module factory on each init. A form parameter picks one of
 * them through the field _sys_form_, and a key parameter fills items and raw from the select items
 * provider.
 */
package com.ec.it.modules;

import com.ec.api.ISelectItemsProvider;
import com.ec.module.AbstractModule;
import com.ec.module.ModuleFactoryImpl;

/** A page whose init can choose a custom form ("form") and read drop-down items ("key"). */
public class PageModule extends AbstractModule {

	private ISelectItemsProvider selectItems;

	public void setSelectItems(ISelectItemsProvider selectItems) {
		this.selectItems = selectItems;
	}

	public void init() {
		ModuleFactoryImpl factory = (ModuleFactoryImpl) getContext().getBean("_factory");
		factory.addCustomerForm("plain", "{title: 'plain form'}");
		// This form takes its title from the request parameter who.
		factory.addCustomerForm("template", "var form = {title: '$_context.getParameter(\"who\")'};");
		if (getParameter("form") != null)
			setFieldValue("_sys_form_", getParameter("form"));
		String key = getParameter("key");
		if (key != null) {
			setFieldValue("items", selectItems.getSelectItems(key, null));
			setFieldValue("raw", selectItems.loadItems(key));
		}
	}
}
