/*
 * JMX view of one module: its path, class, beans and cache flag, and its page (JS) and HTML
 * definitions, with whether each exists and whether each is a Velocity template, plus request
 * statistics that can be cleared.
 */
package com.ec.api.jmx;

/**
 * 模块信息访问接口：模块定义及请求统计
 * 
 */
public interface IModuleMBean {
	public String getPath();

	public String getClassName();

	public String getBeans();

	public boolean getCache();

	/**
	 * The query prefix, unlike the get prefix, makes JMX expose these as operations rather than
	 * attributes.
	 */
	public String queryJSDef();

	public boolean getHasJSDef();

	public boolean getHasJSVelocityTemplate();

	public String queryHtmlDef();

	public boolean getHasHtmlDef();

	public boolean getHasHtmlVelocityTemplate();

	public void clearStatistic();

	public int getRequestCount();

	public int getSuccessRequestCount();

	public int getErrorRequestCount();

	public String getTotalResponcesTime();

	public long getAverageResponcesTime();

	public float getRequestFreq();
}
