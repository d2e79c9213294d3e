/*
 * Binds one module definition to the instance that serves its requests. The instance is the
 * definition's cached module if there is one; otherwise a new instance is built. It is a plain
 * instance, unless ModuleRunnerImpl has a transaction attribute source, in which case it is a
 * cglib subclass whose transactional methods run through intercept. init puts the context and
 * beans into the instance before the reflective init and event calls. getForm and getHtml render
 * Velocity templates through ModuleVelocityContext.
 */
package com.ec.module;

import com.ec.api.ContextHelper;
import com.ec.api.IContextAwared;
import com.ec.api.IExtForm;
import com.ec.api.ModuleContext;
import com.ec.api.exception.SysException;
import com.ec.module.define.BeanInfo;
import com.ec.module.define.EventInfo;
import com.ec.module.define.ModuleDef;
import com.tansun.easycare.common.exception.BizException;
import com.tansun.easycare.common.exception.SysMessage;
import com.tansun.easycare.control.IDataProvider;

import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.cglib.proxy.Callback;
import net.sf.cglib.proxy.CallbackFilter;
import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;
import net.sf.cglib.proxy.NoOp;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.velocity.Template;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.transaction.interceptor.TransactionAttribute;

public class ModuleProxy extends TransactionAspectSupport implements MethodInterceptor {

	/**
	 * The order matters: FINALIZE_FILTER returns 0 for the interceptor and 1 for NoOp, which
	 * matches the callbacks registered in getInstrumentedClass.
	 */
	private static final Class[] CALLBACK_TYPES = new Class[] { MethodInterceptor.class, NoOp.class };

	/**
	 * Maps each module class to its generated subclass, so each class is generated only once;
	 * access is guarded by locking the map itself.
	 */
	private static Map generatedClasses = new HashMap();

	/**
	 * Sends finalize, and any method without a transaction attribute, to NoOp, so only methods
	 * that the attribute source marks reach intercept.
	 */
	private static final CallbackFilter FINALIZE_FILTER = new CallbackFilter() {
		public int accept(Method method) {
			String name = method.getName();
			if (name.equals("finalize")) {
				return 1;
			}
			TransactionAttribute attr = ModuleRunnerImpl.transactionAttribute.getTransactionAttribute(method, null);
			if (attr == null) {
				return 1;
			}
			return 0;
		}
	};

	private static ModuleFactoryImpl factory;

	private ModuleDef def;

	private Object target;

	/**
	 * Set to false whenever the target is built here instead of taken from the cache; init then
	 * also injects beans flagged as cached.
	 */
	private boolean cache = true;

	public ModuleProxy(ModuleDef def) {
		this.def = def;

		this.target = def.getCacheModule();
		if (target == null) {
			this.target = ModuleRunnerImpl.transactionAttribute == null ? def.create() : getInstrumentedClass(def.getModuleClass());
			this.cache = false;
		}
		this.def = def;
	}

	/**
	 * An existing target is kept and only the definition is swapped, so a reloaded definition goes
	 * on serving the same instance.
	 */
	public void reAttach(ModuleDef def) {
		if (target == null) {
			target = ModuleRunnerImpl.transactionAttribute == null ? def.create() : getInstrumentedClass(def.getModuleClass());
			this.cache = false;
		}
		this.def = def;
	}

	public Object getModule() {
		return target;
	}

	/**
	 * Copies each bean into the field named by BeanInfo via commons-beanutils. Null beans are
	 * skipped, and a failed set is printed while the loop goes on.
	 */
	public void init(ModuleContext shell) {
		if (target instanceof IContextAwared) {
			((IContextAwared) target).setModuleContext(shell);
		}

		List beans = def.getBeans();
		if (beans == null) {
			return;
		}

		for (int i = 0; i < beans.size(); i++) {
			BeanInfo info = (BeanInfo) beans.get(i);
			if (this.cache && info.isCache()) {
				continue;
			}

			Object value = shell.getBean(info.getBeanName());
			if (value == null) {
				continue;
			}

			try {
				BeanUtils.setProperty(target, info.getField(), value);
			} catch (Exception e) {
				System.out.println("Set property " + info.getField() + " error on " + target + ".");
			}
		}
	}

	public String getPath() {
		return def.getPath();
	}

	/**
	 * Calls the definition's init method, or IDataProvider.initialize if there is none;
	 * IExtForm.initFormControl runs after either. runHtmlInit does the same with the HTML init
	 * method.
	 */
	public void runFormInit() throws Exception {
		Method m = def.getFormInitMethod();
		if (m != null) {
			m.invoke(target, new Object[0]);
		} else if (target instanceof IDataProvider) {
			((IDataProvider) target).initialize();
		}

		if (target instanceof IExtForm) {
			((IExtForm) target).initFormControl();
		}
	}

	public void runHtmlInit() throws Exception {
		Method m = def.getHtmlInitMethod();
		if (m != null) {
			m.invoke(target, new Object[0]);
		} else if (target instanceof IDataProvider) {
			((IDataProvider) target).initialize();
		}

		if (target instanceof IExtForm) {
			((IExtForm) target).initFormControl();
		}
	}

	/**
	 * When no event method exists for the field and event pair, IExtForm targets run defaultAction
	 * and other targets do nothing.
	 */
	public void runEvent(String field, String event, ModuleContext shell) throws Exception {
		EventInfo info = def.getEvent(field, event);
		if (info != null) {
			Method m = info.getMethod();
			m.invoke(target, new Object[0]);
		} else if (target instanceof IExtForm) {
			((IExtForm) target).defaultAction();
		}
	}

	public Map getEvents() {
		return def.getEvents();
	}

	public Map getVisibilitys() {
		return def.getVisibilitys();
	}

	/**
	 * A REPLACE_FORM value overrides the page: a String custom form is returned as is, and
	 * anything else is merged as a Template and parsed. Without it, the page template is merged
	 * and parsed, or the raw page definition is returned when there is no template.
	 */
	public String getForm(ModuleContext shell) {
		String value = (String) shell.getFieldValue(ModuleContext.REPLACE_FORM);
		if (value != null) {
			if (factory == null) {
				factory = (ModuleFactoryImpl) shell.getBean("_factory");
			}

			Object o = factory.getCustomerForm(value);
			if (o instanceof String) {
				return (String) o;
			}
			return ModuleDef.parser(merge((Template) o, shell));
		}

		Template template = def.getPageTemplate();

		if (template == null) {
			return def.getPageDef();
		}
		return ModuleDef.parser(merge(template, shell));
	}

	public String getHtmlpage(ModuleContext shell) {
		return def.getHtmlPage();
	}

	public String getHtml(ModuleContext shell) {
		Template template = def.getHtmlTemplate();
		if (template == null) {
			return def.getHtmlDef();
		}
		return merge(template, shell);
	}

	/**
	 * The success path returns inside the try, so falling through means the merge threw; the trace
	 * is printed and SysException is raised.
	 */
	private String merge(Template template, ModuleContext shell) {
		ModuleVelocityContext velocityContext = new ModuleVelocityContext(shell);
		Writer sw = new StringWriter();
		try {
			template.merge(velocityContext, sw);

			return sw.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		throw new SysException("Merge template error for module " + def + ".");
	}

	public ModuleDef getDef() {
		return def;
	}

	public Object getTarget() {
		return target;
	}

	public void setTarget(Object target) {
		this.target = target;
	}

	/**
	 * Generates the subclass once per class and configures this proxy as the transaction aspect
	 * from the runner's static manager and attribute source. It then registers this proxy and NoOp
	 * as callbacks right before newInstance, so the new object is bound to them. If instantiation
	 * fails, a plain instance from the definition is returned instead.
	 */
	public Object getInstrumentedClass(Class clazz) {
		Class generatedClass;
		synchronized (generatedClasses) {
			generatedClass = (Class) generatedClasses.get(clazz);

			if (generatedClass == null) {
				Enhancer enhancer = new Enhancer();

				enhancer.setSuperclass(clazz);
				// The generated class is cached in generatedClasses instead. With construction
				// interception off, the superclass constructor runs without passing through intercept.
				enhancer.setUseCache(false);
				enhancer.setInterceptDuringConstruction(false);
				enhancer.setCallbackTypes(CALLBACK_TYPES);
				enhancer.setCallbackFilter(FINALIZE_FILTER);

				generatedClass = enhancer.createClass();
				generatedClasses.put(clazz, generatedClass);
			}
		}

		if (generatedClass != null) {
			try {
				synchronized (ModuleProxy.class) {
					setTransactionManager(ModuleRunnerImpl.transactionManager);
					setTransactionAttributeSource(ModuleRunnerImpl.transactionAttribute);
					afterPropertiesSet();

					Enhancer.registerCallbacks(generatedClass, new Callback[] { this, NoOp.INSTANCE });

					return generatedClass.newInstance();
				}
			} catch (InstantiationException ex) {
			} catch (IllegalAccessException ex) {
			}
		}

		return def.create();
	}

	/**
	 * Opens a transaction according to the method's attribute. On a Throwable the transaction is
	 * completed under its rollback rules and the Throwable is rethrown.
	 */
	public Object intercept(Object o, Method method, Object[] params, MethodProxy methodProxy) throws Throwable {
		Class targetClass = def.getModuleClass();

		TransactionInfo txInfo = createTransactionIfNecessary(method, targetClass);

		Object retValue = null;
		try {
			// If the thread has no context yet, the module's own context is installed before the
			// call.
			if ((ContextHelper.getContext() == null) && (o instanceof IContextAwared)) {
				ContextHelper.setContext(((IContextAwared) o).getContext());
			}

			retValue = methodProxy.invokeSuper(o, params);
		} catch (Throwable ex) {
			ex.printStackTrace();
			// The transaction is settled before rethrowing. For a BizException on an
			// IContextAwared target, its SysMessage becomes the tip message and the context's tip
			// message list is cleared.
			completeTransactionAfterThrowing(txInfo, ex);

			if ((ex instanceof BizException) && (target instanceof IContextAwared)) {
				SysMessage msg = ((BizException) ex).getSysMsg();
				if (msg != null) {
					((IContextAwared) target).getContext().setTipMessage(msg);
				}

				List msgs = ((IContextAwared) target).getContext().getAllTipMessages();
				if (msgs != null) {
					msgs.clear();
				}
			}
			throw ex;
		} finally {
			cleanupTransactionInfo(txInfo);
		}

		// Reached only on a normal return, after the finally block's cleanup has run.
		commitTransactionAfterReturning(txInfo);

		return retValue;
	}
}
