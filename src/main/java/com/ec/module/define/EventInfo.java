/*
 * Mutable description of a bound event: which fields and event names trigger it, the reflected
 * method to run, and the ref and target name arrays that HtmlResponse sends to the client.
 */
package com.ec.module.define;

import java.lang.reflect.Method;

/**
 * 事件定义：字段、事件名、执行方法、关联字段及目标页面.
 */
public class EventInfo {

	private String[] field;

	private String[] event;

	private Method method;

	private String[] ref;

	private String[] target;

	public String[] getField() {
		return field;
	}

	public void setField(String[] field) {
		this.field = field;
	}

	public String[] getEvent() {
		return event;
	}

	public void setEvent(String[] event) {
		this.event = event;
	}

	public Method getMethod() {
		return method;
	}

	public void setMethod(Method method) {
		this.method = method;
	}

	public String[] getRef() {
		return ref;
	}

	public void setRef(String[] ref) {
		this.ref = ref;
	}

	public String[] getTarget() {
		return target;
	}

	public void setTarget(String[] target) {
		this.target = target;
	}
}
