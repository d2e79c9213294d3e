/*
 * Dispatches servlet requests to modules. run maps the URI to a module path and lets listeners
 * veto the request. It then gets a ModuleProxy from the factory, reloading it in develop mode, and
 * either hands it to the handler for the configured form type or runs it inside the context's
 * transaction. The private run initialises the module, handles the request, and then follows a
 * forward or writes a response by type. Exceptions decide commit or rollback and produce an error
 * response. ModuleProxy reads the static transaction manager and attribute source.
 */
package com.ec.module;

import com.ec.api.ContextHelper;
import com.ec.api.IContextObjectProvider;
import com.ec.api.ModuleContext;
import com.ec.api.ModuleRunner;
import com.ec.api.ModuleRunnerListener;
import com.ec.api.WebApp;
import com.ec.api.exception.ModuleNotFoundException;
import com.ec.api.exception.SysException;
import com.ec.form.EFormService;
import com.ec.form.FormConfig;
import com.ec.json.JSONConfig;
import net.sf.json.processors.JsonBeanProcessor;
import net.sf.json.processors.JsonValueProcessor;
import com.ec.module.define.ModuleDef;
import com.ec.module.handler.IModuleHandler;
import com.ec.request.WebRequest;
import com.ec.response.WebResponse;
import com.ec.response.error.ErrorResponse;
import com.ec.util.Utils;
import com.tansun.easycare.common.exception.BizException;
import com.tansun.easycare.common.exception.MultiBizException;
import com.tansun.easycare.common.exception.RollbackableBizException;
import com.tansun.easycare.common.exception.SysMessage;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.transaction.InvalidIsolationLevelException;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.interceptor.TransactionAttributeSource;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class ModuleRunnerImpl implements ModuleRunner {
	/**
	 * A forward target must end with this suffix to be treated as another module rather than a
	 * servlet path.
	 */
	private static final String DEFAULT_MODULE_FIX = ".do";
	/**
	 * Names the request, response and error writer types that the factory creates.
	 */
	private static final String TYPE_PARAM = "_type";

	public static final String INSTANCE = "_runner";

	/**
	 * Static, so setting it on any runner changes it for every runner and for ModuleProxy; when it
	 * is null, the transaction helpers do nothing.
	 */
	public static PlatformTransactionManager transactionManager;

	/**
	 * When this is null, ModuleProxy creates plain module instances instead of transactional
	 * subclasses.
	 */
	public static TransactionAttributeSource transactionAttribute;

	private ModuleFactory factory;

	private WebApp app;

	private JSONConfig jsonConfig = new JSONConfig();

	private String postFix = DEFAULT_MODULE_FIX;

	/**
	 * Created lazily by addListener. Listeners are called in list order, and the first one that
	 * returns false stops the rest.
	 */
	private List listeners;

	public void run(HttpServletRequest request, HttpServletResponse response) {
		String moduleName = null;
		String type = request.getParameter(TYPE_PARAM);
		ModuleProxy module = null;
		ModuleContextlImpl ctx = null;
		String uri = null;

		try {
			uri = request.getRequestURI();
			moduleName = getModulePath(request.getContextPath(), uri);
			if (!onRequest(moduleName, request, response)) {
				return;
			}

			try {
				module = factory.createModuleProxyByPath(moduleName);
				// In develop mode, each request reloads the module's definition; a non-null result
				// is attached to the existing proxy.
				if (this.app.isDevelpeMode()) {
					ModuleDef def = factory.reloadModule(module.getPath(), module.getDef().getModuleClass().getName());
					if (def != null) {
						app.debug("refresh the module: " + def.getPath());
						module.reAttach(def);
					}
				}
			} catch (ModuleNotFoundException ex) {
			}

			// A missing module in develop mode reinitialises the whole factory, but this request
			// still ends in ModuleNotFoundException because module stays null.
			if ((module == null) && (this.app.isDevelpeMode())) {
				factory.init(this.app);
				app.debug("refresh all the module.");
			}

			if (module == null) {
				throw new ModuleNotFoundException(moduleName);
			}

			// When the form configuration's type maps to a handler, the handler takes over and no
			// context transaction is entered here.
			FormConfig formConf = EFormService.instance.getFormConfiguration(moduleName);
			IModuleHandler handler = null;
			if (formConf != null) {
				handler = factory.createHandler(formConf.getType());
			}

			if (handler != null) {
				IContextObjectProvider provider = new OriObjectProvider(request, response);
				ctx = new ModuleContextlImpl(this.app, module, provider, uri, this.jsonConfig);
				ContextHelper.setContext(ctx);
				handler.handler(module, ctx, formConf, request, response);
			} else {
				IContextObjectProvider provider = new OriObjectProvider(request, response);
				ctx = new ModuleContextlImpl(this.app, module, provider, uri, this.jsonConfig);
				ContextHelper.setContext(ctx);

				// Committed only after the response is written and the listeners have reported
				// success; failures go to the catch block, which chooses commit or rollback.
				ctx.enterTransaction();

				// Exposes the context and module instance as request attributes, so code reached
				// later, including a servlet forward target, can read them.
				request.setAttribute(ModuleContext.CONTEXT_BEAN_ID, ctx);
				request.setAttribute(ModuleContext.MODULE_BEAN_ID, module.getModule());
				run(module, ctx, type, request, response);

				onSuccess(moduleName, request, response, module.getModule(), ctx);

				ctx.commitTransaction();
			}
		} catch (Throwable e) {
			Throwable ex = e;
			ex.printStackTrace();

			// Reflective calls in ModuleProxy wrap module exceptions in InvocationTargetException,
			// so the real cause is unwrapped before classifying it.
			if (ex instanceof InvocationTargetException) {
				ex = ((InvocationTargetException) ex).getTargetException();
			}

			// The four cases are handled as follows. RollbackableBizException rolls back.
			// MultiBizException rolls back if any contained exception is rollbackable and commits
			// otherwise. A plain BizException commits. Anything else rolls back and is reported as
			// a system error. SysMessage keys are resolved with their parameters and the request
			// locale, falling back to the exception message.
			if (ex instanceof RollbackableBizException) {
				RollbackableBizException rbbe = (RollbackableBizException) ex;
				if (ctx != null) {
					ctx.rollbackTransaction();
				}

				onError(moduleName, request, response, module == null ? null : module.getModule(), ctx, ex);

				ErrorResponse error = this.factory.createErrorResponse(type);
				SysMessage msg = rbbe.getSysMsg();
				error.write(response, "Error",
						msg == null ? rbbe.getMessage() : this.app.getMessage(msg.getKey(), msg.getParams(), ex.getMessage(), this.app.getLocale(request)));
			} else if (ex instanceof MultiBizException) {
				MultiBizException mbe = (MultiBizException) ex;
				boolean isRollback = false;

				onError(moduleName, request, response, module == null ? null : module.getModule(), ctx, ex);

				ErrorResponse error = this.factory.createErrorResponse(type);
				List list = mbe.getExceptionList();
				StringBuffer sb = new StringBuffer();

				// Each message is followed by "<br>", so two exceptions give "msgA<br>msgB<br>".
				for (int i = 0; i < list.size(); i++) {
					BizException be = (BizException) list.get(i);
					if (be instanceof RollbackableBizException) {
						isRollback = true;
					}

					SysMessage msg = be.getSysMsg();
					sb.append(msg == null ? be.getMessage()
							: this.app.getMessage(msg.getKey(), msg.getParams(), be.getMessage(), this.app.getLocale(request))).append("<br>");
				}

				if ((ctx != null) && (isRollback)) {
					ctx.rollbackTransaction();
				} else if (ctx != null) {
					ctx.commitTransaction();
				}
				error.write(response, "Error", sb.toString());
			} else if (ex instanceof BizException) {
				BizException be = (BizException) ex;
				if (ctx != null) {
					ctx.commitTransaction();
				}

				onError(moduleName, request, response, module == null ? null : module.getModule(), ctx, ex);

				ErrorResponse error = this.factory.createErrorResponse(type);
				SysMessage msg = be.getSysMsg();
				error.write(response, "Error",
						msg == null ? be.getMessage() : this.app.getMessage(msg.getKey(), msg.getParams(), ex.getMessage(), this.app.getLocale(request)));
			} else {
				if (ctx != null) {
					ctx.rollbackTransaction();
				}
				onError(moduleName, request, response, module == null ? null : module.getModule(), ctx, ex);

				ErrorResponse error = this.factory.createErrorResponse(type);
				error.write(response, this.app.getMessage("System.Error", null, "System Error", this.app.getLocale(request)), ex.getMessage());
			}
		}
	}

	/**
	 * Skips the listeners when moduleName is null, which happens when the URI could not be mapped
	 * to a module path.
	 */
	private void onError(String moduleName, HttpServletRequest request, HttpServletResponse response, Object module, ModuleContext ctx, Throwable e) {
		if ((this.listeners == null) || (moduleName == null)) {
			return;
		}

		for (int i = 0; i < this.listeners.size(); i++) {
			ModuleRunnerListener listener = (ModuleRunnerListener) this.listeners.get(i);
			if (!listener.onError(moduleName, request, response, module, ctx, e)) {
				return;
			}
		}
	}

	private void onSuccess(String moduleName, HttpServletRequest request, HttpServletResponse response, Object module, ModuleContext ctx) {
		if (this.listeners == null) {
			return;
		}

		for (int i = 0; i < this.listeners.size(); i++) {
			ModuleRunnerListener listener = (ModuleRunnerListener) this.listeners.get(i);
			if (!listener.onSuccess(moduleName, request, response, module, ctx))
				return;
		}
	}

	/**
	 * Passes the "_event" and "_field" parameters to each listener in turn; a false answer makes
	 * run return without processing the request.
	 */
	private boolean onRequest(String moduleName, HttpServletRequest request, HttpServletResponse response) throws BizException {
		if (this.listeners == null) {
			return true;
		}
		String e = request.getParameter("_event");
		String f = request.getParameter("_field");

		for (int i = 0; i < this.listeners.size(); i++) {
			ModuleRunnerListener listener = (ModuleRunnerListener) this.listeners.get(i);
			if (!listener.onRequest(moduleName, f, e, request, response)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Recurses for module forwards with the same context, so a chain of forwards runs within one
	 * request and one transaction.
	 */
	private void run(ModuleProxy module, ModuleContext ctx, String type, HttpServletRequest request, HttpServletResponse response) throws ModuleNotFoundException,
			IOException, Exception {
		module.init(ctx);
		WebRequest req = this.factory.createRequest(type);
		req.init(request, type, module, ctx);
		String respType = req.handle();
		String path = ctx.getForward();

		if (path != null) {
			// With postFix ".do", "/sys/role.do" becomes "/sys/role" and is resolved by path,
			// while "role.do" becomes "role" and is resolved by name.
			if (path.endsWith(this.postFix)) {
				path = path.substring(0, path.length() - this.postFix.length());

				ModuleProxy forwardModule = null;
				if (path.charAt(0) == '/')
					forwardModule = this.factory.createModuleProxyByPath(path);
				else {
					forwardModule = this.factory.createModuleProxyByName(path);
				}
				request.setAttribute(ModuleContext.MODULE_BEAN_ID, forwardModule.getModule());
				ctx.setURI(getURI(request, forwardModule));
				// The nested run reads this same context's forward again, so it is reset first.
				ctx.forward(null);
				run(forwardModule, ctx, type, request, response);
			} else {
				RequestDispatcher rd = request.getRequestDispatcher(path);
				// A committed response can no longer be forwarded, so the target is included
				// instead.
				if (response.isCommitted()) {
					rd.include(request, response);
				} else {
					rd.forward(request, response);
				}
			}
		} else {
			WebResponse resp = this.factory.createResponse(respType);
			resp.init(respType, module, ctx);
			resp.write(request, response);
		}
	}

	/**
	 * Keeps the current extension: "/app/sys/user.do" forwarded to module path "/sys/role" gives
	 * "/app/sys/role.do".
	 */
	private String getURI(HttpServletRequest request, ModuleProxy forwardModule) {
		String uri = request.getRequestURI();
		String fix = uri.substring(uri.lastIndexOf("."));
		return request.getContextPath() + forwardModule.getPath() + fix;
	}

	/**
	 * Context "/app" with "/app/sys/user.do" gives "/sys/user". A URI without a dot makes
	 * substring throw, and run reports that as a system error.
	 */
	private static String getModulePath(String context, String requestURI) {
		String temp = requestURI.substring(context.length());
		return temp.substring(0, temp.lastIndexOf("."));
	}

	public void setApp(WebApp app) {
		this.app = app;
	}

	public void setFactory(ModuleFactory factory) {
		this.factory = factory;
	}

	public void setDateFormat(String format) {
		Utils.setDateFormat(format);
	}

	public void setDateTimeFormat(String format) {
		Utils.setDateTimeFormat(format);
	}

	/**
	 * Each entry maps a target class name to a processor class name. The processor is built with
	 * its no-argument constructor and registered under the name as given. Any failure raises
	 * SysException and leaves the remaining entries unregistered.
	 */
	public void setJsonValueProcessors(Properties jsonValueProcessors) {
		if (jsonValueProcessors == null) {
			return;
		}

		Iterator iter = jsonValueProcessors.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String targetClassName = (String) entry.getKey();
			try {
				Class processorClass = Class.forName((String) entry.getValue());
				this.jsonConfig.registerJsonValueProcessor(targetClassName, (JsonValueProcessor) processorClass.newInstance());
			} catch (Exception e) {
				e.printStackTrace();
				throw new SysException("register Json value processor [" + entry.getValue() + "] error . [" + targetClassName + "].");
			}
		}
	}

	/**
	 * Works like setJsonValueProcessors, except that the key is loaded with Class.forName and
	 * registered as a bean processor for that class.
	 */
	public void setJsonBeanProcessors(Properties jsonValueProcessors) {
		if (jsonValueProcessors == null) {
			return;
		}

		Iterator iter = jsonValueProcessors.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String targetClassName = (String) entry.getKey();
			try {
				Class processorClass = Class.forName((String) entry.getValue());
				this.jsonConfig.registerJsonBeanProcessor(Class.forName(targetClassName), (JsonBeanProcessor) processorClass.newInstance());
			} catch (Exception e) {
				e.printStackTrace();
				throw new SysException("register Json value processor [" + entry.getValue() + "] error . [" + targetClassName + "].");
			}
		}
	}

	/**
	 * Returns null without a manager. Otherwise it asks for REQUIRES_NEW with READ_COMMITTED. If
	 * the manager rejects that isolation level, it retries with the default isolation.
	 */
	public static TransactionStatus createTransaction() {
		if (transactionManager != null) {
			TransactionStatus status = null;
			try {
				DefaultTransactionDefinition def = new DefaultTransactionDefinition(
						TransactionDefinition.PROPAGATION_REQUIRES_NEW);
				def.setIsolationLevel(TransactionDefinition.ISOLATION_READ_COMMITTED);

				status = transactionManager.getTransaction(def);
			} catch (InvalidIsolationLevelException e) {
				DefaultTransactionDefinition def = new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
				status = transactionManager.getTransaction(def);
			}
			return status;
		}
		return null;
	}

	/**
	 * Returns true whether or not a manager is set; without a manager nothing is committed.
	 */
	public static boolean commitTransaction(TransactionStatus status) {
		if (transactionManager != null) {
			transactionManager.commit(status);
		}
		return true;
	}

	public static boolean rollbackTransaction(TransactionStatus status) {
		if (transactionManager != null) {
			transactionManager.rollback(status);
		}
		return true;
	}

	public void addListener(ModuleRunnerListener listener) {
		if (this.listeners == null) {
			this.listeners = new ArrayList();
		}
		this.listeners.add(listener);
	}

	public void removeListener(ModuleRunnerListener listener) {
		if (this.listeners == null) {
			return;
		}
		this.listeners.remove(listener);
	}

	public PlatformTransactionManager getTransactionManager() {
		return transactionManager;
	}

	public void setTransactionManager(PlatformTransactionManager transactionManager) {
		ModuleRunnerImpl.transactionManager = transactionManager;
	}

	public void setPostFix(String postFix) {
		this.postFix = postFix;
	}

	public JSONConfig getJsonConfig() {
		return this.jsonConfig;
	}

	public List getListeners() {
		return this.listeners;
	}

	/**
	 * Replaces the list outright, and later adds and removes act on the given list itself.
	 */
	public void setListeners(List listeners) {
		this.listeners = listeners;
	}

	public void setTransactionAttribute(TransactionAttributeSource transactionAttribute) {
		ModuleRunnerImpl.transactionAttribute = transactionAttribute;
	}
}
