package com.ec.json;

import net.sf.json.JsonConfig;

/**
 * 模块JSON报文生成配置，沿用json-lib的JsonConfig.
 */
public class JSONConfig extends JsonConfig {
}
