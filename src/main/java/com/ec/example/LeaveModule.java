/*
 * Example leave-form module: init loads the persons list, and checkDays puts a validation message
 * on days when the value exceeds ten.
 */
package com.ec.example;

import com.ec.api.ISelectItemsProvider;
import com.ec.api.exception.FormatErrorException;
import com.ec.module.AbstractModule;

/**
 * 示例表单模块 /example/leave.do，配置见 eform.xml：权限和按钮随 RoleIntercepter 给出的角色变化.
 */
public class LeaveModule extends AbstractModule {

	private ISelectItemsProvider selectItems;

	public void setSelectItems(ISelectItemsProvider selectItems) {
		this.selectItems = selectItems;
	}

	public void init() {
		setFieldValue("persons", selectItems.getSelectItems("persons", null));
	}

	public void checkDays() throws FormatErrorException {
		// The check is strictly greater: 10 days passes, and 11 gets the too-many message.
		if (getFieldIntValue("days") > 10)
			setValidMsg("days", getLocaleMessage("example.days.tooMany"));
	}
}
