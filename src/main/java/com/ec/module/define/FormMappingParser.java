/*
 * Fills a ModuleDef from the FormConfig registered under the definition's path, and does nothing
 * if there is none. parse runs four loaders in a fixed order: module cache info, bean bindings,
 * the init method, then event handlers. Configuration entries are positional String arrays, and
 * comma-separated attribute values are split with SPLIT_CHAR. A missing required attribute or an
 * unresolved method throws SysException, ending the parse with the earlier parts already stored in
 * def. loadModule registers every form's module class in the given map, keyed by path.
 */
package com.ec.module.define;

import com.ec.api.WebApp;
import com.ec.api.exception.SysException;
import com.ec.form.EFormService;
import com.ec.form.FormConfig;
import com.ec.form.FormDefinition;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 将表单模块定义转化为内存元数据的实例，从对应的xml文件解析得到的表单模块定义。
 * 
 * @see FormDefinition
 * @see MappingParser
 */
public class FormMappingParser implements MappingParser {

	/* (non-Javadoc)
	 * @see com.ec.module.define.MappingParser#parse(com.ec.module.define.ModuleDef, java.lang.Class)
	 */
	public void parse(ModuleDef def, Class theClass) {
		
		String path = def.getPath();
		FormConfig conf = EFormService.instance.getFormConfiguration(path);

		if(conf != null)
		{			
			loadModuleInfo(def, conf);
			
			loadBean(def, conf, theClass);
			
			loadInit(def, conf, theClass);
			
			loadEvents(def, conf, theClass);
		}
	}
	
	private void loadEvents(ModuleDef def, FormConfig conf, Class theClass)
	{
		List es = conf.getEventConfigs();
		
		if(es == null)
			return;
		
		for(int i=0; i<es.size();i++)
		{
			// Layout: [0] event names, [1] field names, [2] method name, [3] ref, [4] target. The
			// method is checked before the event name, so an entry lacking both reports the
			// method.
			String[] econfig = (String[]) es.get(i);
			String methodName = econfig[2];
			if(methodName == null)
				throw new SysException("Must set 'method' attribute in 'event' element.");
			
			Method method = null;
			
			try {
				// Only public methods without parameters are found. A failed lookup fails the load.
				method = theClass.getMethod(methodName);
			} catch (SecurityException e) {				
				e.printStackTrace();
				throw new SysException("Get method [" + methodName + "] error in class " + theClass.getName() + ".");
			} catch (NoSuchMethodException e) {				
				e.printStackTrace();
				throw new SysException("Get method [" + methodName + "] error in class " + theClass.getName() + ".");
			}
			
			EventInfo info = new EventInfo();
			
			String event = econfig[0];
			if(event == null || event.trim().length()<1)
				throw new SysException("Must set 'name' attribute in 'event' element.");
			
			// For example "change,blur" registers the same handler under two events.
			info.setEvent(event.split(MappingParser.SPLIT_CHAR));
			
			String field = econfig[1];
			if(field == null || field.trim().length()<1)
				throw new SysException("Must set 'field' attribute in 'event' element.");
			
			info.setField(field.split(MappingParser.SPLIT_CHAR));
			
			String ref = econfig[3];
			if(ref!=null)
				info.setRef(ref.split(MappingParser.SPLIT_CHAR));
			
			String target = econfig[4];
			// The target is kept as a single value and is not split on commas.
			if(target!=null)
				info.setTarget(new String[]{target});
			
			info.setMethod(method);
			
			def.add(info);
		}
	}
	
	private void loadInit(ModuleDef def, FormConfig conf, Class theClass)
	{
		String methodName = conf.getInitMethod();
		
		if(methodName == null)
			return;
		
		Method method = null;
		try {
			// A missing or inaccessible init method fails the load.
			method = theClass.getMethod(methodName);
		} catch (SecurityException e) {			
			throw new SysException("Get method [" + methodName + "] error in class " + theClass.getName() + ".");
		} catch (NoSuchMethodException e) {
			throw new SysException("Get method [" + methodName + "] error in class " + theClass.getName() + ".");
		}
		
		def.setFormInitMethod(method);
	}
	
	private void loadBean(ModuleDef def, FormConfig conf, Class theClass)
	{
		List list = conf.getBeanConfigs();
		
		if(list == null)
			return;
		
		for(int i=0; i<list.size();i++)
		{
			// Layout: [0] field name, [1] bean name. A blank bean name is left unset so BeanInfo
			// falls back to the field name.
			String[] config = (String[]) list.get(i);
			BeanInfo info = new BeanInfo();
			
			String fieldName = config[0];
			if(fieldName == null)
				throw new SysException("Must set 'field' attribute in 'bean' element.");
			
			String beanName = config[1];
			if(beanName != null && beanName.trim().length()>0)
				info.setBeanName(beanName);
			
			// Every bean gets the form-level cache flag.
			info.setCache(conf.isCache());
			info.setField(fieldName);
			
			def.add(info);
		}
	}
	
	private void loadModuleInfo(ModuleDef def, FormConfig conf)
	{
		if(conf == null)
			return;
		ModuleInfo info = new ModuleInfo();
		
		info.setCache(conf.isCache());
		
		def.setModuleInfo(info);
	}
	
	@Override
	public void loadModule(Map map, WebApp app, boolean defer)
	{
		Map all = FormDefinition.getAllFormObject();
		Iterator itor = all.entrySet().iterator();
		while(itor.hasNext())
		{
			Map.Entry entry = (Map.Entry) itor.next();
			String path = (String) entry.getKey();
			FormConfig conf = (FormConfig) entry.getValue();
			
			// A path already in the map is overwritten with this form's module class.
			map.put(path, conf.getModuleClass());
		}
	}
}
