/*
 * Adapts a module context to Velocity's Context. Lookups try values put by templates first, then
 * context beans, and finally the localized message with the key itself as the default, so an
 * unknown key renders as its own name. containsKey, getKeys and remove see only the put values,
 * and getKeys returns null before any put.
 */
package com.ec.module;

import com.ec.api.ModuleContext;

import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.context.Context;

public class ModuleVelocityContext implements Context {
	private ModuleContext shell;
	private Map map;

	public ModuleVelocityContext(ModuleContext shell) {
		this.shell = shell;
	}

	public Object get(String key) {
		if (key == null) {
			return null;
		}

		Object o = null;
		if (this.map != null) {
			o = this.map.get(key);
			if (o != null) {
				return o;
			}
		}

		o = this.shell.getContextBean(key);
		if (o != null) {
			return o;
		}

		return this.shell.getLocaleMessage(key, null, key);
	}

	public boolean containsKey(Object key) {
		if (this.map == null) {
			return false;
		}
		return this.map.containsKey(key);
	}

	public Object[] getKeys() {
		if (this.map == null) {
			return null;
		}
		return this.map.keySet().toArray();
	}

	public Object put(String key, Object value) {
		if (this.map == null) {
			this.map = new HashMap();
		}
		return this.map.put(key, value);
	}

	public Object remove(Object key) {
		if (this.map == null) {
			return null;
		}
		return this.map.remove(key);
	}
}
