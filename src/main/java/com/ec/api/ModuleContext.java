package com.ec.api;

import com.ec.json.JSONConfig;
import com.ec.module.ModuleProxy;
import com.ec.module.define.EventInfo;
import com.tansun.easycare.common.exception.SysMessage;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 模块上下文接口定义类
 * 
 */
public interface ModuleContext {

	static final String CONTEXT_BEAN_ID = "_context";

	static final String MODULE_BEAN_ID = "_module";

	static final String TARGET_ALL = "_all_";

	/** 替换整个表单 */
	static final String REPLACE_FORM = "_sys_form_";

	/** 覆盖缺省方法名 */
	static final String PARAMMAP = "_sys_actions_";

	/** 编辑模式:不输出任何表单 */
	static final int EDITORMODE_NO = 0;

	/** 编辑模式:只读模式 */
	static final int EDITORMODE_READ = 1;

	/** 编辑模式:容许修改 */
	static final int EDITORMODE_WRITE = 2;

	/**
	 * 功能控制：用法，如果用户没有执行定义在控制表的某个方法的权限，在响应客户端请求过程中将使用不同状态（定义在本类）控制表单。
	 */
	static final int EDITORMODE_FC = 3;

	/**
	 * 设置校验错误提示信息
	 * 
	 * @param field
	 * @param value
	 */
	public void setValidMsg(String field, String value);

	/**
	 * 设置消息通知
	 * 
	 * @param field
	 * @param tipMessage
	 */
	public void setTipMessage(String field, String tipMessage);

	public void setTipMessage(SysMessage sysTipMessage);

	public List getAllTipMessages();

	/**
	 * 设置抛转终点
	 * 
	 * @param forward
	 */
	public void forward(String forward);

	public String getForward();

	/**
	 * 从HTTP请求对象中取得单值请求参数
	 * 
	 * @param key
	 * @return
	 */
	public String getParameter(String key);

	public int getIntParameter(String key, int defaultValue);

	/**
	 * 从HTTP数据域中取得字段值
	 * 
	 * @param key
	 * @return
	 */
	public Object getFieldValue(String key);

	/**
	 * 从HTTP数据域中取得字段值
	 * 
	 * @param key
	 * @return
	 */
	public String[] getFieldValues(String key);

	/**
	 * 设置HTTP数据域中取得字段值
	 * 
	 * @param key
	 * @param value
	 * @return
	 */
	public void setFieldValue(String key, Object value);

	/**
	 * 设置HTTP数据域中取得字段值（整型）
	 * 
	 * @param key
	 * @param value
	 * @return
	 */
	public void setFieldValue(String key, int value);

	/**
	 * 从HTTP数据域中取得所有字段值
	 * 
	 * @param key
	 * @return
	 */
	public Map getFieldValueMaps(String key);

	/**
	 * 从HTTP数据域中取得所有字段所属页面
	 * 
	 * @param key
	 * @return
	 */
	public Map getTargetFieldValueMaps();

	/**
	 * 设置从HTTP数据域中取得字段属于那个模块。
	 * 
	 * @param key
	 * @param value
	 * @return
	 */
	public void setFieldValue(String key, Object value,String tName);

	/**
	 * 设置HTTP数据域中取得字段值（整型）
	 * 
	 * @param key
	 * @param value
	 * @return
	 */
	public void setFieldValue(String key, int value,String tName);

	/**
	 * 从HTTP数据域中取得所有字段值
	 * 
	 * @param key
	 * @return
	 */
	public Map getTargetFieldValues();

	/**
	 * 一起设置HTTP数据域中字段值
	 * 
	 * @param fieldValues
	 * @return
	 */
	public void setFieldValues(Map fieldValues);

	/**
	 * 增加附加执行脚本
	 * @param script
	 */
	public void addScript(String script);

	/**
	 * 输出附加执行脚本
	 * @return
	 */
	List getScript();

	/**
	 * 增加视觉控件说明
	 * @param field 目标字段名
	 * @param visProvider 控制方法配置：bean.method
	 * @param param 参数
	 * @param type 控制对象
	 */
	public void addVisibility(String field,String visProvider,String param,String type);

	/**
	 * 产生视觉控件表
	 * @return
	 */
	Map getVisibility();

	/**
	 * 获取国际化与本地化区域
	 */
	public Locale getLocale();

	/**
	 * 从消息包中(List)取得标签文本
	 * 
	 * @param messageKey
	 * @param msgArgs
	 * @param defaultMessage
	 * @return
	 */
	public String getLocaleMessage(String messageKey, Object[] msgArgs,
			String defaultMessage);

	/**
	 * 取得URI
	 * @return
	 */
	public String getURI();

	/**
	 * 设置URI
	 * @param uri
	 */
	public void setURI(String uri);


	/**
	 * 获取Contect路径
	 * @return
	 */
	public String getContextPath();

	/**
	 * 在HTTP请求中保存报文对象
	 * @param key
	 * @param value
	 */
	public void setRequestAttribute(String key, Object value);

	/**
	 * 在HTTP请求中读取报文对象
	 * @param name
	 * @return
	 */
	public Object getRequestAttibute(String name);

	/**
	 * 获取HTTP请求对象
	 * @return
	 */
	public HttpServletRequest getRequest();

	/**
	 * 获取HTTP应答对象
	 * @return
	 */
	public HttpServletResponse getResponse();
	/**
	 * 在HttpSession中保存报文对象
	 *  
	 * @param key
	 * @param value
	 */
	public void setSessionAttribute(String key, Object value);

	/**
	 * 在HttpSession中读取报文对象
	 * @param name
	 * @return
	 */
	public Object getSessionAttibute(String name);

	/**
	 * 获取SESSION
	 * @return
	 */
	public HttpSession getSession();

	/**
	 * 保存上下文内容
	 * @param key
	 * @param value
	 */
	public void setSeverletContextAttribute(String key, Object value);

	/**
	 * 获取ServletContext
	 * @return
	 */
	public ServletContext getServletContext();

	/**
	 * 获取bean对象
	 * @param name Bean的标记（id或name）
	 * @return 目标对象
	 */
	public Object getBean(String name);

	/**
	 * 设置HTTP请求对象获取工具
	 * @param provider 对象获取提供者
	 */
	public void setProvider(IContextObjectProvider provider);

	public Object getContextBean(String name);

	public ModuleProxy getProxy();

	public String getTarget();
	public void setTarget(String target);
	/**
	 * 获取Json报文生成器
	 * @return Json报文生成器
	 */
	public JSONConfig getJsonConfig();
	/**
	 * 获取查询报文
	 * @return
	 */
	public String getQueryJson();

	/**
	 * 获取模块模式：标准或增强模式
	 * @return 0=bean,1=bean.method
	 */
	public int getFormControlled();

	/**
	 * 设置模块模式：标准或增强模式
	 * @param isFormControlled 0=bean,1=bean.method
	 */
	public void setFormControlled(int isFormControlled);
	/**
	 * 取报文内容模式
	 * @return
	 */
	public int getDataType();
	/**
	 * 设置报文内容模式
	 * @param dataType 0=bean,1=bean.method
	 */
	public void setDataType(int dataType);

	public String[] getParameterValues(String name);
	public Map getEvents();
	public void addEvent(String dispRule, EventInfo eInfo);
	public void enterTransaction();
	public boolean commitTransaction();


}
