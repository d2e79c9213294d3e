package com.ec.api.jmx;

/**
 * JMX的HANDLE访问接口
 *  
 */
public interface IHandleInfo {
}
