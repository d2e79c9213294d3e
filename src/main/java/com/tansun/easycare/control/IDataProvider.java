/*
 * Lets a module load its own data through initialize().
 */
package com.tansun.easycare.control;

/**
 * 未定义初始化方法时，由模块自行初始化数据.
 */
public interface IDataProvider {

	void initialize();
}
