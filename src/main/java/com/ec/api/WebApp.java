package com.ec.api;

import java.io.File;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.core.io.Resource;

/**
 * 集成容器接口定义.
 *
 */
public interface WebApp {
	/**
	 * 集成容器属性名
	 */
	public static final String INSTANCE = WebApp.class.getName() + ".INSTANCE";

	/**
	 * 运行模式：运行模式
	 */
	static final String RUN_MODE_PRODUCT = "product";

	/**
	 * 运行模式：开发模式（自动载入修改定义）
	 */
	static final String RUN_MODE_DEVELOPE = "develope";

	/**
	 * 获得集成容器的名称
	 *
	 * @return
	 */
	public abstract String getName();

	/**
	 * 设置集成容器的名称
	 *
	 * @param name
	 */
	public abstract void setName(String name);

	/**
	 * 获得集成容器的文件存放路径
	 *
	 * @return
	 */
	public abstract String getHome();

	/**
	 * 容器的开发模式
	 *
	 * @return
	 */
	public abstract boolean isDevelpeMode();

	/**
	 * 取集成容器的运行时间
	 *
	 * @return
	 */
	public abstract long getRunningTime();

	/**
	 * 取得集成容器启动时间
	 *
	 * @return
	 */
	public abstract Date getStartDate();

	/**
	 * 从集成容器中取出bean
	 *
	 * @param beanName
	 * @return
	 */
	public abstract Object getBean(String beanName);

	/**
	 * 存储bean到集成容器中
	 *
	 * @param beanName
	 * @param bean
	 */
	public abstract void setBean(String beanName, Object bean);

	/**
	 * 获得存放在协作平台中的bean名称
	 *
	 * @return
	 */
	public abstract List getBeanNames();

	/**
	 * 记录系统运行日志
	 *
	 * @param message
	 */
	public abstract void log(String message);

	/**
	 * 记录系统调试日志
	 *
	 * @param message
	 */
	public abstract void debug(String message);

	/**
	 * 初始化集成容器.
	 *
	 * @param servletContext
	 */
	public abstract void init(ServletContext servletContext);

	/**
	 * 销毁集成容器
	 */
	public abstract void destroyed();

	/**
	 * 执行WebApp初始化和销毁事件的监听者
	 *
	 * @param listener
	 */
	public abstract void addWebAppListener(WebAppListener listener);

	/**
	 * 删除WebApp初始化和销毁事件的监听者
	 *
	 * @param listener
	 */
	public abstract void removeWebAppListener(WebAppListener listener);

	/**
	 * 向平台中增加一个SESSION
	 *
	 * @param session
	 */
	public abstract void addSession(HttpSession session);

	/**
	 * 平台中记录的SESSION删除掉
	 *
	 * @param session
	 */
	public abstract void removeSession(HttpSession session);

	/**
	 * 取得所有SESSION
	 *
	 * @return
	 */
	public abstract List getSessions();

	/**
	 * 取得当前系统中会话数量
	 *
	 * @return
	 */
	public abstract int getSessionCount();

	/**
	 * 监听器增加SESSION
	 *
	 * @param listener
	 */
	public abstract void addSessionListener(SessionListener listener);

	/**
	 * 监听器删除SESSION
	 *
	 * @param listener
	 */
	public abstract void removeSessionListener(
			SessionListener listener);

	/**
	 * 取得ServletContext.
	 *
	 * @return
	 */
	public abstract ServletContext getServletContext();

	/**
	 * 取String消息包中的标签值
	 *
	 * @param code
	 * @param args
	 * @param defaultMsg
	 * @param locale
	 * @return
	 */
	public abstract String getMessage(String code,
			Object[] args, String defaultMsg,
			Locale locale);

	/**
	 * 从HTTP请求中取得当前Locale
	 *
	 * @param request
	 * @return
	 */
	public abstract Locale getLocale(HttpServletRequest request);

	/**
	 * 取得路径所对应的文件
	 *
	 * @param path
	 * @param autoCreate
	 * @return
	 */
	public abstract File getFile(String path, boolean autoCreate);

	/**
	 * 取得路径所对应的URL
	 *
	 * @param path
	 * @return
	 */
	public abstract URL getURL(String path);

	/**
	 * 取得目录下的所有文件
	 *
	 * @param path
	 * @return
	 */
	public abstract Resource[] getResources(String path);

	/**
	 * 取配置文件中的内容
	 *
	 * @param key
	 * @return
	 */
	public abstract String getConfig(String key);
}
