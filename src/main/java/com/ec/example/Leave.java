/*
 * Data holder for a leave form, binding the applicant name and the number of days.
 */
package com.ec.example;

/**
 * 请假表单的数据类.
 */
public class Leave {

	private String name;

	private int days;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getDays() {
		return days;
	}

	public void setDays(int days) {
		this.days = days;
	}
}
