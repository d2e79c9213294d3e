/*
 * Request statistics shared by the factory MBean and the per-module MBeans. Subclasses increment
 * the success and error counters and add elapsed milliseconds. The getters derive the total count,
 * the rate and the average from these values since startStatTime.
 */
package com.ec.jmx;

public abstract class AbstractStateMBean {
	protected long startStatTime = System.currentTimeMillis();
	protected int successCount = 0;
	protected int errorCount = 0;
	protected long totalResponcesTime = 0;
	
	public void clearStatistic() {
		errorCount = 0;
		successCount = 0;
		totalResponcesTime = 0;
		startStatTime = System.currentTimeMillis();
	}
	
	public int getErrorRequestCount() {
		return errorCount;
	}

	public int getRequestCount() {
		return errorCount + successCount;
	}

	public int getSuccessRequestCount() {
		return successCount;
	}

	public String getTotalResponcesTime() {
		return "" + totalResponcesTime;
	}

	public void setStartStatTime(long startStatTime) {
		this.startStatTime = startStatTime;
	}

	/**
	 * Requests per second since the last reset. Example: 50 requests over 10,000 ms gives 5.0.
	 */
	public float getRequestFreq() {
		return (errorCount + successCount) * 1000f / (System
				.currentTimeMillis() - startStatTime);
	}

	public long getAverageResponcesTime() {
		// With no recorded time, 0 is returned without dividing. Example: 1,200 ms over 4 requests
		// gives 300.
		if(totalResponcesTime == 0)return 0;
		return totalResponcesTime / (errorCount + successCount);
	}
}
