/*
 * Four strings describing one visibility rule: the source field, the rule, the target component
 * and the control type, stored as given.
 */
package com.ec.module.define;

/**
 * 视觉控制：字段、显示规则、目标组件及控制类型.
 */
public class VisibilityInfo {

	private String field;

	private String rule;

	private String target;

	private String type;

	public VisibilityInfo(String field, String rule, String target, String type) {
		this.field = field;
		this.rule = rule;
		this.target = target;
		this.type = type;
	}

	public String getField() {
		return field;
	}

	public String getRule() {
		return rule;
	}

	public String getTarget() {
		return target;
	}

	public String getType() {
		return type;
	}
}
