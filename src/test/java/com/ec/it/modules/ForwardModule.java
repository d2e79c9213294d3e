package com.ec.it.modules;

import com.ec.module.AbstractModule;

/** Sets a field, then forwards to the module given by the parameter "to". */
public class ForwardModule extends AbstractModule {

	public void init() {
		setFieldValue("from", "forward");
		forward(getParameter("to"));
	}
}
