/*
 * Declares how to set, read back and fetch named objects from a wrapped HttpSession.
 */
package com.ec.session;

import javax.servlet.http.HttpSession;

public interface WebSession {
	String MODULE_PRE_STRING = "com.ec.api.WebSession.MODULE_PRE_STRING&";
	
	public void setHttpSession(HttpSession session);
	public Object get(String beanName);
	public HttpSession getHttpSession();

}
