package com.ec.module;

import com.ec.api.WebApp;
import com.ec.api.exception.ModuleNotFoundException;
import com.ec.module.define.ModuleDef;
import com.ec.module.handler.IModuleHandler;
import com.ec.request.WebRequest;
import com.ec.response.WebResponse;
import com.ec.response.error.ErrorResponse;

import java.util.Map;

/**
 * Contract that maps module paths or class names to module proxies, and request types to request,
 * response and error-response objects.
 */
public interface ModuleFactory {
  /**
   * 初始化Factory对象
   * @param app：应用对象
   */
  public void init(WebApp app);

  /**
   * 根据moduleName创建ModuleProxy对象，调用的是根据class name来获得
   * @param moduleName
   * @return
   * @throws ModuleNotFoundException
   */
  public ModuleProxy createModuleProxyByName(String moduleName) throws ModuleNotFoundException;

  /**
   * 根据modulePath创建ModuleProxy对象，调用的是根据绝对路径来获得
   * @param modulePath
   * @return
   * @throws ModuleNotFoundException
   */
  public ModuleProxy createModuleProxyByPath(String modulePath) throws ModuleNotFoundException;

  /**
   * 根据请求类型创建请求对象，默认是html，其他如wml，xml，excel或其他类型
   * @param requestType：请求类型
   * @return 具体请求对象实例
   */
  public WebRequest createRequest(String requestType);

  /**
   * 根据请求类型创建响应对象，其他如wml，xml，excel或其他类型，另外外部可定制的类型
   * @param responseType
   *          ：响应类型
   * @return 具体响应对象实例
   */
  public WebResponse createResponse(String responseType);

  /**
   * 根据请求类型创建错误响应对象，默认是html，其他如wml，xml，excel或其他类型，另外外部可定制的类型
   * @param requestType
   *          ：请求类型
   * @return 具体错误响应对象实例
   */
  public ErrorResponse createErrorResponse(String requestType);

  /**
   * Reloads one module definition from its path and class name and returns the new definition.
   */
  public ModuleDef reloadModule(String modulePath, String moduleName);

  /**
   * 获得所有的模块定义
   * @return Map的定义，path-moduledef对
   */
  public Map getModuleDefs();

  /**
   * 根据子控制器的type获得对应的子控制器处理对象实例
   * @param type
   * @return 子控制器对应的实现类实例
   */
  public IModuleHandler createHandler(String type);
}
