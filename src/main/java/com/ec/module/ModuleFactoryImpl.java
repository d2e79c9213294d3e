/*
 * Resolves module paths and class names to ModuleDef objects from a ModuleClasspathLoader and
 * wraps each one in a new ModuleProxy. It also instantiates the request, response, error-response
 * and handler classes named in Properties. defMap maps paths to definitions and classDefMap maps
 * class names to the same definitions. pathClassMap maps paths to class names for deferred
 * loading, where each definition is loaded and cached on its first lookup. setModuleLoader and the
 * Properties setters must run before init and the create methods, because init calls the loader
 * and the create methods throw when their class map is unset.
 */
package com.ec.module;

import com.ec.api.WebApp;
import com.ec.api.WebAppListener;
import com.ec.api.exception.ModuleNotFoundException;
import com.ec.api.exception.SysException;
import com.ec.module.define.ModuleClasspathLoader;
import com.ec.module.define.ModuleDef;
import com.ec.module.define.ModuleLoader;
import com.ec.module.handler.IModuleHandler;
import com.ec.request.WebRequest;
import com.ec.response.WebResponse;
import com.ec.response.error.ErrorResponse;
import com.ec.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.Template;

/**
 * 模块处理的工厂类，如果需要修改模块的设计，请自行实现自己的工厂类，包括：
 * <ul>
 * <li>根据请求URI获得对应的模块代理对象</li>
 * <li>根据请求的扩展名，创建对应的请求对象，如html,xml,wml,excel...</li>
 * <li>根据请求的扩展名，创建对应的响应对象，如html,xml,wml,excel...</li>
 * <li>当进行动态修改模块时，重新生成新的模块类定义，下次请求时，会使用新的定义取代旧的模块实现</li>
 * <li>其他方法</li>
 * </ul>
 * 
 */
public class ModuleFactoryImpl implements ModuleFactory, WebAppListener {
  /**
   * Used when createRequest or createErrorResponse receives a null type; createResponse has no
   * such default.
   */
  private static final String DEFAULT_REQUEST_TYPE = "html";
  /** 默认模块定义 */
  public final static ModuleDef DEFAULTMODULE = new ModuleDef();
  /** 里面存放的是具体的子控制器的实现类， */
  private Map moduleHandlers = new HashMap();
  /** 保存所有的模块定义对象 */
  private Map defMap = new HashMap();
  /** 保存所有模块名-模块的定义对象 */
  private Map classDefMap = new HashMap();
  /** 自定义表单，id-表单内容或模板 */
  private Map customerFormMap = new HashMap();
  /** 保存请求ID-请求实现类的Map */
  private Map requestClassMap;
  /** 保存错误页面ID-错误实现类的Map */
  private Map errorClassMap;
  /** 保存响应ID-响应实现类的Map */
  private Map responseClassMap;
  /** 具体模块类文件装载器 */
  private ModuleClasspathLoader moduleLoader;
  /** 是否延迟加载模块定义 */
  private boolean deferLoad = true;
  /** 保存路径-模块类全名信息 */
  private Map pathClassMap = new HashMap();

  /**
   * 获得指定路径的模块代理对象，如果不存在该模块，则抛出ModuleNotFoundException。
   */
  public ModuleProxy createModuleProxyByPath(String modulePath) throws ModuleNotFoundException {
    // defMap is null only after a non-deferred init whose loader returned null, and that case is
    // reported as an uninitialised factory.
    if (defMap == null) throw new SysException("Factory not init.");
    ModuleDef def = (ModuleDef) defMap.get(modulePath);
    if (def == null) {
      // In deferred mode the definition is loaded on first request and cached under both its path
      // and its class name, so later lookups by either key hit the cache.
      String cls = (String) pathClassMap.get(modulePath);
      if (cls == null) throw new ModuleNotFoundException(modulePath);
      def = moduleLoader.reloadDef(modulePath, cls);
      defMap.put(modulePath, def);
      classDefMap.put(cls, def);
    }
    return createModuleProxy(def);
  }

  private ModuleProxy createModuleProxy(ModuleDef def) {
    // A new proxy is created on each call around the shared, cached definition.
    return new ModuleProxy(def);
  }

  /**
   * 根据模块类名获得模块代理对象。
   */
  public ModuleProxy createModuleProxyByName(String moduleName) throws ModuleNotFoundException {
    if (classDefMap == null) throw new SysException("Factory not init.");
    ModuleDef def = (ModuleDef) classDefMap.get(moduleName);
    // Only pathClassMap is searched on a miss; after a non-deferred init that map is left empty,
    // so a class name missing from classDefMap is reported as not found.
    if (def == null) {
      // 某些情况下，不同路径下有同名文件，在此处进行处理，从Map里找出某个具体的对象，path和moduleName对应，则将找到的进行返回
      boolean exists = pathClassMap.containsValue(moduleName);
      // 如果存在,遍历map
      if (exists) {
        Map.Entry item = null;
        // When several paths map to the same class, the first entry returned by the HashMap
        // iterator is loaded, so which path wins does not follow insertion order.
        Iterator itor = pathClassMap.entrySet().iterator();
        while (itor.hasNext()) {
          Map.Entry entry = (Map.Entry) itor.next();
          if (entry.getValue().equals(moduleName)) {
            item = entry;
            break;
          }
        }
        if (item == null) throw new ModuleNotFoundException(moduleName);
        def = moduleLoader.reloadDef((String) item.getKey(), (String) item.getValue());
        defMap.put(item.getKey(), def);
        classDefMap.put(item.getValue(), def);
      }
    }
    if (def == null) throw new ModuleNotFoundException(moduleName);
    return createModuleProxy(def);
  }

  /**
   * 根据请求类型创建请求对象，默认是html，其他如wml，xml，excel或其他类型
   * @param requestType：请求类型
   * @return 具体请求对象实例
   */
  public WebRequest createRequest(String requestType) {
    if (requestClassMap == null)
      throw new SysException("Must set requestClasses property in ModuleFactory. ");
    try {
      // The class must have an accessible no-argument constructor, and each call returns a new
      // instance.
      if (requestType == null) requestType = DEFAULT_REQUEST_TYPE;
      Class theClass = (Class) requestClassMap.get(requestType);
      if (theClass == null)
        throw new SysException("Request class for type " + requestType + " not found.");
      return (WebRequest) theClass.newInstance();
    } catch (InstantiationException e) {
      e.printStackTrace();
      throw new SysException("Create request error. " + e.getMessage());
    } catch (IllegalAccessException e) {
      e.printStackTrace();
      throw new SysException("Create request error. " + e.getMessage());
    }
  }

  public ErrorResponse createErrorResponse(String requestType) {
    if (errorClassMap == null)
      throw new SysException("Must set errorClasses property in ModuleFactory. ");
    try {
      if (requestType == null) requestType = DEFAULT_REQUEST_TYPE;
      Class theClass = (Class) errorClassMap.get(requestType);
      if (theClass == null)
        throw new SysException("Error response class for type " + requestType + " not found.");
      return (ErrorResponse) theClass.newInstance();
    } catch (InstantiationException e) {
      e.printStackTrace();
      throw new SysException("Create Error response error. " + e.getMessage());
    } catch (IllegalAccessException e) {
      e.printStackTrace();
      throw new SysException("Create Error response error. " + e.getMessage());
    }
  }

  /**
   * 根据请求类型创建响应对象，其他如wml，xml，excel或其他类型，另外外部可定制的类型
   * @param responseType
   *          ：响应类型
   * @return 具体响应对象实例
   */
  public WebResponse createResponse(String responseType) {
    if (responseClassMap == null)
      throw new SysException("Must set responseClasses property in ModuleFactory. ");

    // Any type missing from the map, including null, throws SysException.
    Class responseClass = (Class) responseClassMap.get(responseType);
    if (responseClass == null) {
      throw new SysException("Not found reponse class for type " + responseType + ".");
    }
    try {
      return (WebResponse) responseClass.newInstance();
    } catch (InstantiationException e) {
      e.printStackTrace();
      throw new SysException("Create response error. " + e.getMessage());
    } catch (IllegalAccessException e) {
      e.printStackTrace();
      throw new SysException("Create response error. " + e.getMessage());
    }
  }

  /**
   * 初始化模块信息：延迟加载时只载入路径-类名信息，否则载入所有模块定义
   */
  public void init(WebApp app) {
    // Caches are cleared before reloading. In deferred mode defMap is left empty.
    if (defMap != null) defMap.clear();
    if (classDefMap != null) classDefMap.clear();
    if (pathClassMap != null) pathClassMap.clear();
    // In deferred mode the loader's path-to-class map replaces pathClassMap, and defMap and
    // classDefMap stay empty until lookups fill them.
    if (deferLoad) {
      // 当延迟加载，只获得类定义信息，路径=类对应
      pathClassMap = moduleLoader.load(app, true);
    } else {
      // Non-deferred mode loads every definition now and indexes it by def.getName(), while the
      // lazy lookups index by the class name taken from pathClassMap.
      defMap = moduleLoader.load(app, false);
      if (defMap != null) {
        classDefMap = new HashMap();
        Iterator iter = defMap.entrySet().iterator();
        while (iter.hasNext()) {
          Map.Entry entry = (Map.Entry) iter.next();
          ModuleDef def = (ModuleDef) entry.getValue();
          classDefMap.put(def.getName(), def);
        }
      }
    }
  }

  /**
   * 重新载入某个模块，用于调试等场合
   * @param path：路径，如Test1.jsp
   * @param cls：模块类名
   * @return
   */
  public ModuleDef reloadModule(String path, String cls) {
    // Both cache entries are replaced, so proxies created afterwards by path or by name get the
    // new definition.
    ModuleDef def = moduleLoader.reloadDef(path, cls);
    // defMap is keyed by the definition's own path, classDefMap by the class name.
    defMap.put(def.getPath(), def);
    if (classDefMap != null) classDefMap.put(cls, def);
    return def;
  }

  /**
   * 设置请求格式化属性，保存的格式为： html=com.ec.request.
   * HtmlRequest，xml=com.ec.request.XmlRequest其中html等为请求的类型，后面为具体请求类
   * @param requestClasses：请求类型-请求实现类键值对
   */
  public void setRequestClasses(Properties requestClasses) {
    // Classes are resolved when the property is set, so an unknown class name fails during
    // configuration rather than on the first request.
    requestClassMap = getClassesMap(requestClasses, "Request");
  }

  /**
   * 设置错误页面格式化属性，保存的格式为：类型=实现类，其中html等为请求的类型，后面为具体错误页面输出类
   */
  public void setErrorClasses(Properties requestClasses) {
    errorClassMap = getClassesMap(requestClasses, "Error");
  }

  /**
   * 设置响应格式化属性，保存的格式为： html=com.ec.response.
   * HtmlResponse或者xml=com.ec.response.XmlResponse。 其中html等为请求的类型，后面为具体响应类
   * @param responseClasses：响应类型-响应实现类键值对
   */
  public void setResponseClasses(Properties responseClasses) {
    responseClassMap = getClassesMap(responseClasses, "Response");
  }

  private Map getClassesMap(Properties classes, String error) {
    if (classes == null) return null;
    Map map = new HashMap();
    Iterator iter = classes.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry) iter.next();
      try {
        // The label only prefixes the error text, for example Request [html] class ... not found.
        // when a request class cannot be loaded.
        map.put((String) entry.getKey(), Class.forName((String) entry.getValue()));
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
        throw new SysException(error + " [" + entry.getKey() + "] class " + entry.getValue()
            + " not found.");
      }
    }
    return map;
  }

  /**
   * Nothing is released when the application stops.
   */
  public void destroyed(WebApp app) {
  }

  /**
   * 设置模块类来源加载器
   * @param moduleLoader
   */
  public void setModuleLoader(ModuleLoader moduleLoader) {
    // The cast requires the given loader to be a ModuleClasspathLoader; any other ModuleLoader
    // causes a ClassCastException here.
    this.moduleLoader = (ModuleClasspathLoader) moduleLoader;
  }

  /**
   * 返回所有的模块定义
   * @return Map的定义，path-moduledef对
   */
  public Map getModuleDefs() {
    return defMap;
  }

  /**
   * 返回路径-模块类全名信息
   * @return
   */
  public Map getModulePaths() {
    return pathClassMap;
  }

  public boolean isDeferLoad() {
    return deferLoad;
  }

  /**
   * 如果是延迟载入，则ModuleFactory初始化时不保存模块定义，而保存路径-全名的信息
   * @param deferLoad
   */
  public void setDeferLoad(boolean deferLoad) {
    this.deferLoad = deferLoad;
  }

  /**
   * 如果应用指定了自定义Form，在ModuleFactory中设置进去
   * @param id，字段或标签的Id
   * @param form，表单内容，为空时从id对应的.js文件读取；含$或#时作为模板处理
   */
  public void addCustomerForm(String id, String form) {
    // The form file is looked for in the Velocity file resource loader path, as that path plus the
    // separator, the id and .js; the same relative name is given to the template.
    String path = (String) moduleLoader.getVelocityConfig().get("file.resource.loader.path");
    String file = File.separator + id + ".js";
    // 如果从文件中获得数据
    if (form == null || form.equals("")) {
      File f = new File(path + file);
      // A missing file or a read error leaves form as it was, null or empty, and read errors are
      // only printed.
      if (f.exists()) {
        try {
          form = Utils.read(f.toURL());

        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        } catch (MalformedURLException e) {
          e.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    // $ and # mark Velocity references and directives, so such text is compiled into a Template.
    // Any other text, including null or empty text, is stored as a plain String.
    if (form != null && (form.indexOf("$") > -1 || form.indexOf("#") > -1)) {
      Template t = moduleLoader.createTemplate(file, form);
      customerFormMap.put(id, t);
    } else customerFormMap.put(id, form);
  }

  public Object getCustomerForm(String id) {
    // The stored value is a Template, a String or null, so callers must check its type.
    return customerFormMap.get(id);
  }

  /**
   * 根据子控制器的type获得对应的子控制器处理对象实例
   * @param type
   * @return 子控制器对应的实现类实例
   */
  public IModuleHandler createHandler(String type) {
    // An unknown type returns null rather than throwing.
    return (IModuleHandler) moduleHandlers.get(type);
  }

  public void setModuleHandlers(Properties handlers) {
    // Each handler is instantiated once here and shared by all callers. A class that cannot be
    // loaded or created fails configuration; one that does not implement IModuleHandler is dropped.
    moduleHandlers = new HashMap();
    Iterator itor = handlers.entrySet().iterator();
    while (itor.hasNext()) {
      Map.Entry entry = (Map.Entry) itor.next();
      String key = (String) entry.getKey();
      String val = (String) entry.getValue();
      try {
        Object v = Class.forName(val).newInstance();
        if (v instanceof IModuleHandler) {
          moduleHandlers.put(key, v);
        }
      } catch (Exception e) {
        throw new SysException("Module handler [" + key + "] class " + val + " error.", e);
      }
    }
  }
}
