/*
 * Indexes EventInfo objects for a single field by event name, so an event name looks up the
 * handler registered for it.
 */
package com.ec.module.define;

import java.util.HashMap;
import java.util.Map;

public class FieldEventInfo {

	private String fieldName;

	private Map eventsMap;

	public FieldEventInfo(String fieldName) {
		super();
		this.fieldName = fieldName;
		eventsMap = new HashMap();
	}

	/**
	 * Each event name maps to this info; a later info with the same event name replaces the
	 * earlier one, and a null event array adds nothing.
	 */
	public void add(EventInfo info) {
		String[] events = info.getEvent();
		if (events == null)
			return;
		for (int i = 0; i < events.length; i++) {
			String event = events[i];
			eventsMap.put(event, info);
		}
	}

	public Map getEvents() {
		return eventsMap;
	}

	public EventInfo get(String eventName) {
		return (EventInfo) eventsMap.get(eventName);
	}

	public String getFieldName() {
		return fieldName;
	}
}
