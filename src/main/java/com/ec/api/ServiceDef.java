/*
 * Describes one service action: display name, image and show/hide rule, the page it appears on,
 * the field that triggers it, the service object or its ref name, and the name of a method invoked
 * reflectively with an (Object, Map) signature.
 */
package com.ec.api;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * 服务定义类
 * 
 */
public class ServiceDef {
	/**
	 * 显示名称
	 */
    private String dispName;
    /**
     * 执行服务的字段名
     */
    private String field;
    /**
     * 执行状态
     */
    private int type=0;
    /**
     * 服务对象
     */
    private Object service;
    /**
     * 目标方法名
     */
    private String method;
    /**
     * 是否在执行前执行校验动作
     */
    private boolean validate=false;
    /**
     * 服务对象名
     */
    private String ref;
    /**
     * 目标方法执行器
     */
    private Method caller;
    /**
     * 响应客户端的脚本文件名
     */
    private String jscript;
    /**
     * 在哪个页面上显示服务
     */
    private String target;
    /**
     * 显示图标
     */
    private String image;
    /**
     * 显示/隐藏规则
     */
    private String dispRule;

    /**
     * Resolved once, when the class loads, to this class's own nullOp; stays null if the lookup
     * throws.
     */
    static Method nullMethod;
    static{
    	try {
			nullMethod = ServiceDef.class.getMethod("nullOp", Object.class,Map.class);
		}
		catch (SecurityException e) {
		}
		catch (NoSuchMethodException e) {
		}

    }
    /**
     * Empty method with the (Object, Map) signature that getCaller looks for, usable as a
     * do-nothing caller.
     */
    public void nullOp(Object module,Map param){

    }
    public String getDispName() {
        return dispName;
    }

    public void setDispName(String dispName) {
		this.dispName = dispName;
	}

    public String getField() {
        return field;
    }

    public void setField(String field) {
		this.field = field;
	}

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
		this.method = method;
	}

    public Object getService() {
        return service;
    }

    public void setService(Object service) {
		this.service = service;
	}

	public String getRef() {
		return ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	/**
	 * With no module class, resolves the method on the service object's class and caches it in the
	 * caller field; a failed lookup stores null, so the next call tries again, and a null service
	 * also ends in the catch and yields null.
	 */
	public Method getCaller(Class module) {
		if (module==null){
			if (caller!=null){
				return caller;
			}
			try {
				caller =  service.getClass().getMethod(method, new Class[]{Object.class, Map.class});
			} catch (Exception e) {
				caller=null;
			}
			return caller;
		}
		// With a module class, looks the method up on that class on every call and leaves the
		// cached field untouched; this local hides the field.
		Method caller=null;
		try {
			caller =  module.getMethod(method,new Class[]{Object.class, Map.class});
		} catch (Exception e) {
			caller=null;
		}
		return caller;
	}

	public void setCaller(Method caller) {
		this.caller = caller;
	}
	public String getJscript() {
		return jscript;
	}
	public void setJscript(String jscript) {
		this.jscript = jscript;
	}
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
	public String getDispRule() {
		return dispRule;
	}
	public void setDispRule(String dispRule) {
		this.dispRule = dispRule;
	}
	public boolean isValidate() {
		return validate;
	}
	public void setValidate(boolean validate) {
		this.validate = validate;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getTarget() {
		return target;
	}
	public void setTarget(String target) {
		this.target = target;
	}

}
