/*
 * Command handlers for the leave form: each casts the parsed data to Leave and writes "name days",
 * for example "x 3", into the approved or rejected field of the current context.
 */
package com.ec.example;

import com.ec.api.ContextHelper;

import java.util.Map;

/**
 * 请假表单命令的服务：收到解析后的表单数据，把结果放回字段.
 */
public class LeaveService {

	public void approve(Object data, Map params) {
		Leave leave = (Leave) data;
		ContextHelper.getContext().setFieldValue("approved", leave.getName() + " " + leave.getDays());
	}

	public void reject(Object data, Map params) {
		Leave leave = (Leave) data;
		ContextHelper.getContext().setFieldValue("rejected", leave.getName() + " " + leave.getDays());
	}
}
