/*
 * Puts the URI it was run under into the field target.
 */
package com.ec.it.modules;

import com.ec.module.AbstractModule;

public class TargetModule extends AbstractModule {

	public void init() {
		setFieldValue("target", getContext().getURI());
	}
}
