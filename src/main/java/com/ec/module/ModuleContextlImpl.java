/*
 * Holds the per-request state that a module action and its view share: field values (a flat map
 * plus per-target maps), tip and validation messages, scripts, visibility and event entries, a
 * forward string and an optional transaction. Request, response and session access goes through
 * the IContextObjectProvider. The WebApp supplies the locale, messages, beans and the servlet
 * context. Maps and lists are created on first write, so their getters return null until something
 * has been added. The provider must already hold a request when the constructor runs, because the
 * context path is read from it there.
 */
package com.ec.module;

import com.ec.api.IContextObjectProvider;
import com.ec.api.ModuleContext;
import com.ec.api.WebApp;
import com.ec.json.JSONConfig;
import net.sf.json.JSONObject;
import com.ec.json.data.MessageData;
import com.ec.json.data.ValidData;
import com.ec.module.define.EventInfo;
import com.ec.module.define.FieldEventInfo;
import com.ec.module.define.VisibilityInfo;
import com.tansun.easycare.common.exception.SysMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.transaction.TransactionStatus;

/**
 * 维护模块执行的上下文信息
 * 在用户层，通过ModuleContext为用户提供模块处理的上下文信息，
 * 如模块fields值：
 * <pre>
 * context.getFieldValue("id");  返回Object可为Integer,String等
 * context.setFieldValue("id", new Object());
 * 获得通过标签设置的字段的值
 * getParameter(String) 获得请求参数，可为多个值如复选框
 * getFieldValue("fieldName"); 获得用户设置的对象值
 * getFieldValues("fieldName")：获得该名称请求参数的所有值
 * 用户获得session,request的对象，或设置到上面
 * setRequestAttribute,getSessionAttibute等
 * context.getRequest()/getSession()/getParameter()/getParameterValues() 并对它们进行操作
 * </pre>
 *
 */
public class ModuleContextlImpl implements ModuleContext {
  /**
   * Read again on each accessor call, so setProvider redirects request, response and session
   * access for all later calls.
   */
  IContextObjectProvider provider; // 模块运行时环境对象提供者接口
  private ModuleProxy proxy; // 上下文所有的模块代理

  /** 上下文保存的子模块的键值对对象 */
  private Map fieldValues;
  /** 上下文保存的模块名=子模块的键值对对象的Map */
  private Map targetFieldValues;
  private Map events; // 该上下文需要触发的事件，有字段名和事件信息

  private List script; // 本模块所触发的载入事件
  /** 暂存要设置不可视的字段 */
  private Map vis;

  private int formControlled = 0; // 当前页面是否受FormController支持
  private String cmds; // 附加命令，为FormControl前台JS对象的函数调用，逗号分隔
  /** 当前上下文所属模块:function-aaa ,FormController.alert....等 */
  private String target;
  /** 转发信息，如果设置了，则View读取该属性值，将返回该内容 */
  private String forward;
  private WebApp app;
  /** 当前用户的区域信息 */
  private Locale locale;
  private String uri; // 请求的模块URI
  private String contextPath;// 请求的模块的应用名，类似/easycare
  /** JSON配置信息，用于将模块中的对象转换为JSON需要的配置信息 */
  public JSONConfig config;

  /**
   * Set by enterTransaction and reset to null by commitTransaction or by a completed
   * rollbackTransaction.
   */
  private TransactionStatus transactionStatus = null;
  private int dataType = 0;

  /**
   * @param app：web app对象
   * @param proxy：所属的模块代理对象
   * @param provider：运行时环境对象提供者，提供request、response、session
   * @param uri：请求的模块URI
   * @param config：JSON配置信息
   */
  public ModuleContextlImpl(WebApp app, ModuleProxy proxy, IContextObjectProvider provider, String uri,
      JSONConfig config) {
    this.app = app;
    this.uri = uri;
    this.provider = provider;
    // Read once here, so a later setProvider call does not change the context path this object
    // reports.
    this.contextPath = provider.getRequest().getContextPath();
    this.config = config;
    this.proxy = proxy;
  }

  public ModuleProxy getProxy() {
    return proxy;
  }

  public void setProxy(ModuleProxy proxy) {
    this.proxy = proxy;
 }

  /**
   * 根据field的id设置该上下文对象的值，在process时，标签通过该方法设置Form中字段的ID；在模块动作中，通过该方法设置视图需要显示的自定义对象
   * @param fieldName
   * @param value
   */
  public void setFieldValue(String fieldName, Object value) {
    // The map is created on first write, so getFieldValue and getFieldValueMaps(null) return null
    // before any value is set.
    if (fieldValues == null) fieldValues = new HashMap();
    fieldValues.put(fieldName, value);
  }

  public void setFieldValue(String fieldName, int i) {
    if (fieldValues == null) fieldValues = new HashMap();
    fieldValues.put(fieldName, new Integer(i));
  }

  /**
   * 获得某个target的fieldvalues,如果target为null，则返回field,如果某target不存在，则返回null
   * 
   * @param target
   * @return
   */
  public Map getFieldValueMaps(String target) {
    // A null target selects the flat field map; any other target selects its own map. For example,
    // after setFieldValue("id", 1, "t1") a call with "t1" returns {id=1}, and an unknown target
    // gives null.
    if (target == null) return fieldValues;
    if (targetFieldValues == null) return null;
    return (Map) targetFieldValues.get(target);
  }

  public Map getTargetFieldValueMaps() {
    return targetFieldValues;
  }

  /**
   * 根据field的id设置该上下文对象的值，在process时，标签通过该方法设置Form中字段的ID；在模块动作中，通过该方法设置视图需要显示的自定义对象
   * @param fieldName
   * @param value
   * @param target
   */
  public void setFieldValue(String fieldName, Object value, String target) {
    if (targetFieldValues == null) targetFieldValues = new HashMap();
    // Each target gets its own inner map on first use, so the same field name under different
    // targets does not overwrite another target's value.
    Map targetValue = (Map) targetFieldValues.get(target);
    if (targetValue == null) {
      targetValue = new HashMap();
      targetFieldValues.put(target, targetValue);
    }
    targetValue.put(fieldName, value);
  }

  public void setFieldValue(String fieldName, int i, String target) {
    setFieldValue(fieldName, new Integer(i), target);
  }

  /**
   * 如果返回null，有可能是没有字段或没有任何target
   * @return
   */
  public Map getTargetFieldValues() {
    return targetFieldValues;
  }

  /**
   * 设置当前上下文的所有字段值，与getFieldValue相对应，在ModuleProxy执行前，设置所有的字段值
   * @param map
   */
  public void setFieldValues(Map map) {
    if (map == null) return;
    if (fieldValues == null) fieldValues = new HashMap();
    // Entries from the given map overwrite existing values with the same keys; values under other
    // keys are kept.
    fieldValues.putAll(map);
  }

  /**
   * 设置验证信息
   * @param title
   * @param message
   */
  public void setTipMessage(String title, String message) {
    // Messages share fieldValues with user fields under the key _message; any value stored there
    // by other means must be a List, or this cast fails.
    List list = (List) getFieldValue("_message");
    if (list == null) {
      list = new ArrayList();
      setFieldValue("_message", list);
    }
    list.add(new MessageData(title, message));
  }

  public void setTipMessage(SysMessage msg) {
    List list = (List) getFieldValue("_message");
    if (list == null) {
      list = new ArrayList();
      setFieldValue("_message", list);
    }
    // Without a key the title is the text. With a key the text is looked up in the user's locale,
    // falling back to the key itself.
    String message = msg.getTitle();
    if (msg.getKey() != null) {
      message = app.getMessage(msg.getKey(), msg.getParams(), null, getLocale());
      if (message == null) message = msg.getKey();
    }
    list.add(new MessageData(msg.getTitle(), message));
    // The alert text is rebuilt from the whole list on every call, so it also holds messages added
    // through the two-argument overload, and each call replaces the previous request attribute.
    StringBuffer script = new StringBuffer();
    script.append("<script type=\"text/javascript\">");
    script.append("alert(\"");
    for (int i = 0; i < list.size(); i++) {
      MessageData m = (MessageData) list.get(i);
      script.append(escapeUnicode(escapeScript(m.getTitle()))).append("\\n").append(
          escapeUnicode(escapeScript(m.getMessage()))).append("\\n");
    }
    script.append("\");\n");
    script.append("</script>");
    // Nothing is written to the response here; the script exists only as this request attribute.
    getRequest().setAttribute("org.apache.myfaces.myFacesJavascript", script.toString());
  }

  /** 转义JS字符串中的反斜杠、引号、换行及'<' */
  private static String escapeScript(String s) {
    if (s == null) return s;
    StringBuffer sb = new StringBuffer();
    // A backslash or quote would break the alert("...") string, and raw line breaks are not
    // allowed inside a JS string literal. '<' becomes \x3c so that a message containing </script>
    // cannot close the surrounding script element.
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\\' || c == '"') sb.append('\\').append(c);
      else if (c == '\n') sb.append("\\n");
      else if (c == '\r') sb.append("\\r");
      else if (c == '<') sb.append("\\x3c");
      else sb.append(c);
    }
    return sb.toString();
  }

  public static String escapeUnicode(String s) {
    if (s == null) return s;
    char[] chars = s.toCharArray();
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < chars.length; i++) {
      char c = chars[i];
      if (c > 255) sb.append("\\u").append(Integer.toHexString(c | 0x10000).substring(1));
      else sb.append(c);
    }
    return sb.toString();
  }

  /**
   * 设置验证信息
   * @param field
   * @param tip
   */
  public void setValidMsg(String field, String tip) {
    List list = (List) getFieldValue("_valid");
    if (list == null) {
      list = new ArrayList();
      setFieldValue("_valid", list);
    }
    list.add(new ValidData(field, tip));
  }

  public String getForward() {
    return forward;
  }

  /** 设置转发信息，如果设置该值了，则View读取该属性内容不上面提供的控件 */
  public void forward(String forward) {
    this.forward = forward;
  }

  public Locale getLocale() {
    // Resolved from the current request on the first call and then cached, so this context keeps
    // that locale for its lifetime.
    if (locale == null) locale = app.getLocale(provider.getRequest());
    return locale;
  }

  public Object getFieldValue(String fieldName) {
    if (fieldValues == null) return null;
    return fieldValues.get(fieldName);
  }

  public String getLocaleMessage(String code, Object[] args, String defaultMsg) {
    return app.getMessage(code, args, defaultMsg, getLocale());
  }

  public String getParameter(String paramId) {
    return provider.getRequest().getParameter(paramId);
  }

  public String[] getParameterValues(String paramId) {
    return provider.getRequest().getParameterValues(paramId);
  }

  public int getIntParameter(String paramId, int defaultValue) {
    String temp = getParameter(paramId);
    if (temp == null) return defaultValue;
    // Only an absent parameter gives the default, while a non-numeric value makes Integer.parseInt
    // throw NumberFormatException. For example, page=3 returns 3 and a missing page returns
    // defaultValue.
    return Integer.parseInt(temp);
  }

  public String[] getFieldValues(String fieldName) {
    // Reads request parameters, not the fieldValues map that getFieldValue uses.
    return provider.getRequest().getParameterValues(fieldName);
  }

  public String getURI() {
    return uri;
  }

  public void setURI(String uri) {
    this.uri = uri;
  }

  public String getContextPath() {
    return contextPath;
  }

  public void setRequestAttribute(String name, Object obj) {
    provider.getRequest().setAttribute(name, obj);
  }

  public Object getRequestAttibute(String name) {
    return provider.getRequest().getAttribute(name);
  }

  public HttpServletRequest getRequest() {
    return provider.getRequest();
  }

  /**
   * 将对象设置为session attribute
   * 
   * @param name
   *          属性名
   * @param obj
   *          属性值
   */
  public void setSessionAttribute(String name, Object obj) {
    provider.getSession().setAttribute(name, obj);
  }

  public Object getSessionAttibute(String name) {
    Object ret;
    try {
      // Any exception from the provider or the session is turned into a null result, for example
      // the IllegalStateException an invalidated session throws.
      ret = provider.getSession().getAttribute(name);
    } catch (Exception e) {
      ret = null;
    }
    return ret;
  }

  public HttpSession getSession() {
    return provider.getSession();
  }

  public void setSeverletContextAttribute(String name, Object obj) {
    getServletContext().setAttribute(name, obj);
  }

  public ServletContext getServletContext() {
    return app.getServletContext();
  }

  public Object getServletContextAttibute(String name) {
    return app.getServletContext().getAttribute(name);
  }

  /**
   * 获得Spring的Bean对象
   * @param beanName
   *          bean名
   * @return bean
   */
  public Object getBean(String beanName) {
    // A missing bean gives null; a bean that fails to be created throws.
    Object bean = null;
    try {
      bean = app.getBean(beanName);
    } catch (NoSuchBeanDefinitionException e) {
    }
    return bean;
  }

  /**
   * 从request attirbute,session attribute,servletcontext attribute寻找该key
   * 的中对应的值
   * @param beanName
   * @return
   */
  public Object getContextBean(String beanName) {
    // The lookup order is request, then session, then servlet context, and the first non-null
    // value wins, so a request attribute hides a session attribute with the same name.
    Object bean = provider.getRequest().getAttribute(beanName);
    if (bean != null) return bean;
    bean = getSessionAttibute(beanName);
    if (bean != null) return bean;
    return app.getServletContext().getAttribute(beanName);
  }

  public List getScript() {
    return script;
  }

  public void addScript(String script) {
    if (this.script == null) this.script = new ArrayList();
    this.script.add(script);
  }

  public String getTarget() {
    return target;
  }

  public void setTarget(String target) {
    this.target = target;
  }

  public void addVisibility(String field, String effect, String time, String on) {
    if (vis == null) vis = new HashMap();
    // A null field clears every pending entry instead of adding one; a repeated field replaces its
    // earlier entry.
    if (field == null) vis.clear();
    else vis.put(field, new VisibilityInfo(field, effect, time, on));
  }

  public Map getVisibility() {
    return vis;
  }

  public JSONConfig getJsonConfig() {
    return config;
  }

  public void setJsonConfig(JSONConfig config) {
    this.config = config;
  }

  public String getQueryJson() {
    Map pMap = provider.getRequest().getParameterMap();
    // The servlet parameter map holds String arrays, so each parameter is converted as an array
    // even when it has one value, using this context's JSONConfig.
    return JSONObject.fromObject(pMap, config).toString();
  }

  public boolean isInTransaction() {
    if (transactionStatus != null) return true;
    return false;
  }

  /*
   * (non-Javadoc)
   * 
   * 
   * @see com.ec.api.ModuleContext#enterTransaction()
   */
  public void enterTransaction() {
    // Only the first call creates a transaction; later calls while one is open reuse it, so nested
    // enter calls share one commit or rollback.
    if (transactionStatus == null) transactionStatus = ModuleRunnerImpl.createTransaction();
  }

  /*
   * (non-Javadoc)
   * 
   * 
   * @see com.ec.api.ModuleContext#commitTransaction()
   */
  public boolean commitTransaction() {
    // The status is cleared before commit, so a second commit or rollback just returns true; a
    // commit that throws has completed the transaction as well.
    if (transactionStatus != null) {
      TransactionStatus status = transactionStatus;
      transactionStatus = null;
      return ModuleRunnerImpl.commitTransaction(status);
    }
    return true;
  }

  /*
   * (non-Javadoc)
   * 
   * 
   * @see com.ec.api.ModuleContext#rollbackTransaction()
   */
  public boolean rollbackTransaction() {
    if (transactionStatus != null) {
      // Unlike commit, the status is cleared only after the rollback returns, so if the rollback
      // throws, isInTransaction still reports true.
      boolean retValue = ModuleRunnerImpl.rollbackTransaction(transactionStatus);
      transactionStatus = null;
      return retValue;
    }
    return true;
  }

  public int getFormControlled() {
    return formControlled;
  }

  public void setFormControlled(int formControlled) {
    this.formControlled = formControlled;
  }

  public String getFormCommands() {
    // Never returns null: an unset command string is reported as empty.
    return cmds == null ? "" : cmds;
  }

  public void setFormCommands(String cmds) {
    this.cmds = cmds;
  }

  public void addEvent(String field, EventInfo event) {
    if (events == null) events = new HashMap();
    // A new FieldEventInfo holding only this event is stored on each call, so a second event for
    // the same field replaces the first.
    FieldEventInfo fieldEvent = new FieldEventInfo(field);
    fieldEvent.add(event);
    events.put(field, fieldEvent);
  }

  public Map getEvents() {
    return events;
  }

  public int getDataType() {
    return dataType;
  }

  public void setDataType(int type) {
    dataType = type;
  }

  public HttpServletResponse getResponse() {
    return provider.getResponse();
  }

  public void setProvider(IContextObjectProvider provider) {
    this.provider = provider;
  }

  public List getAllTipMessages() {
    // Returns the same list that setTipMessage appends to, or null if no message has been added.
    return (List) getFieldValue("_message");
  }
}
