/*
 * JMX management view of a module factory: it counts the loaded module definitions, switches and
 * clears request statistics, reports request totals, times and rates, and reloads the modules.
 */
package com.ec.api.jmx;

/**
 * 模块工厂信息访问接口：模块数、请求统计及重新载入模块
 * 
 */
public interface IFactoryMBean {
	public int getModuleDefCount();

	public boolean isStatistic();

	public void setStatistic(boolean statistic);

	public void reloadModule();

	public void clearStatistic();

	public int getRequestCount();

	public int getSuccessRequestCount();

	public int getErrorRequestCount();

	public String getTotalResponcesTime();

	public long getAverageResponcesTime();

	public float getRequestFreq();
}
