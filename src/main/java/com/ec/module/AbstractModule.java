/*
 * Base behaviour for form-driven modules: it wraps a ModuleContext that holds request parameters,
 * field values and queued client scripts, and offers helpers that read typed values, write fields
 * and append JavaScript calls to open, close or refresh client components. Form configuration from
 * EFormService drives permissions, with initFormControl building an OwnForm that configControl
 * turns into an editor mode or per-field visibility rules. getCommands renders the form's commands
 * as JSON buttons and registers their click events. defaultAction collects cmd, id and data from
 * the request and dispatches through callAction to a service method, either a registered
 * ServiceDef or a bean and method named inside the command string. setModuleContext must run
 * before most helpers, since they dereference the context.
 */
package com.ec.module;

import com.ec.api.IExtForm;
import com.ec.api.ModuleContext;
import com.ec.api.ServiceDef;
import com.ec.api.ServiceHelper;
import com.ec.api.exception.FormatErrorException;
import com.ec.api.exception.SysException;
import com.ec.form.EFormService;
import com.ec.form.FormConfig;
import com.ec.form.FormUtils;
import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;
import net.sf.json.util.JSONUtils;
import net.sf.json.xml.XMLSerializer;
import com.ec.module.define.EventInfo;
import com.ec.util.Utils;
import com.tansun.easycare.control.internal.impl.OwnForm;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;

public abstract class AbstractModule implements IExtForm {

	public static final String MODULE_CONTEXT = "moduleContext";

	/**
	 * Type codes for open; each one selects a different kind of generated navigation script.
	 */
	public static final int OPEN_FRAME = 0;

	public static final int OPEN_PANEL = 1;

	public static final int OPEN_WINDOW = 2;

	public static final int NEW_WINDOW = 3;

	public static final int OPEN_DIALOG = 4;

	public static final int OPEN_LOCATION = 5;

	/**
	 * Per-request state shared by every helper; it stays null until setModuleContext is called.
	 */
	private ModuleContext moduleContext;

	/**
	 * When non-null, this takes precedence over the proxy path in getFormId.
	 */
	protected String formId;

	/**
	 * Permission holder set by initFormControl or setOwnform, or created empty on demand by
	 * getOwnform.
	 */
	protected OwnForm own;

	public ModuleContext getContext() {
		return moduleContext;
	}

	public void setModuleContext(ModuleContext moduleContext) {
		this.moduleContext = moduleContext;
	}

	public void setValidMsg(String fieldName, String tip) {
		moduleContext.setValidMsg(fieldName, tip);
	}

	public void clearValidMsg(String fieldName) {
		// A null tip is passed on to the context so the field's message is cleared.
		moduleContext.setValidMsg(fieldName, null);
	}

	public void forward(String module) {
		moduleContext.forward(module);
	}

	/**
	 * A null target falls back to the _comp request parameter. The target is JSON-quoted, but opts
	 * is spliced in raw as a second argument: target "grid1" with opts "{a:1}" yields
	 * Ec.FormManager.close("grid1",{a:1});.
	 */
	public void close(String target, String opts) {
		if (target == null) {
			target = getParameter("_comp");
		}

		moduleContext.addScript("Ec.FormManager.close(" + JSONUtils.quote(target) + ((opts != null) ? ("," + opts) : "") + ");");
	}

	/**
	 * path is appended to the context path. For frame, new window, dialog and location, opts
	 * becomes a query string; for panel and window it is passed as an extra script argument. Panel
	 * and window are skipped when target is null, and an unknown type adds no script. Example:
	 * context "/app", path "/x.do", opts "id=3", OPEN_LOCATION gives window.location.href =
	 * '/app/x.do?id=3';.
	 */
	public void open(int type, String target, String path, String opts) {
		String contextPath = getContext().getContextPath();
		contextPath += path;

		if (type == OPEN_FRAME) {
			getContext().addScript("window.frames['" + target + "'].location.href = '" + contextPath + ((opts != null) ? ("?" + opts) : "") + "';");
		} else if ((type == OPEN_PANEL) && (target != null)) {
			getContext().addScript("Ec.Request.panel('" + target + "','" + contextPath + "'" + ((opts != null) ? ("," + opts) : "") + ");");
		} else if ((type == OPEN_WINDOW) && (target != null)) {
			getContext().addScript("Ec.Request.window('" + target + "','" + contextPath + "'" + ((opts != null) ? ("," + opts) : "") + ");");
		} else if (type == NEW_WINDOW) {
			getContext().addScript("window.open('" + contextPath + ((opts != null) ? ("?" + opts) : "") + "','" + target + "');");
		} else if (type == OPEN_DIALOG) {
			String url = contextPath + ((opts != null) ? ("?" + opts) : "");
			getContext().addScript("window.showModalDialog('" + url + "',document,'dialogHeight:500px; dialogWidth:630px;resizable:yes; scroll:no;dialogTop:150px; dialogLeft:306px;center:Yes;');\n");
		} else if (type == OPEN_LOCATION) {
			String url = contextPath + ((opts != null) ? ("?" + opts) : "");
			getContext().addScript("window.location.href = '" + url + "';");
		}
	}

	/**
	 * A null target falls back to _comp. configControl calls this with type "2" and rule "true" or
	 * "false".
	 */
	public void setVisMode(String target, String name, String rule, String type) {
		if (target == null) {
			target = getParameter("_comp");
		}
		getContext().addVisibility(name, rule, target, type);
	}

	public void refreshStore(String target, String name) {
		if (target == null) {
			target = getParameter("_comp");
		}
		// The generated script finds component name within target and reloads its store only if it
		// has one.
		getContext().addScript("Ec.Utils.op('" + name + "'," + JSONUtils.quote(target) + ", function(){if(this.store) this.store.reload();});");
	}

	public void setTipMessage(String title, String message) {
		moduleContext.setTipMessage(title, message);
	}

	public int getIntParameter(String paramId, int defaultValue) {
		return moduleContext.getIntParameter(paramId, defaultValue);
	}

	public String getParameter(String paramId) {
		return moduleContext.getParameter(paramId);
	}

	public String[] getParameterValues(String paramId) {
		return moduleContext.getParameterValues(paramId);
	}

	/**
	 * Text starting with "[" is parsed as a JSON array. With no class, the JSONArray itself is
	 * returned; otherwise its elements are converted to cls and copied into an ArrayList, and an
	 * empty result or a JSONException gives null. Any other text that is empty or "null" in any
	 * case gives null; otherwise it is parsed as a JSONObject and returned as is, or converted
	 * with toBean. Parse errors on this object path propagate.
	 */
	public Object getObjectParameter(String paramId, Class cls) {
		String data = getParameter(paramId);
		if (data == null) {
			return null;
		}

		if (data.startsWith("[")) {
			try {
				JSONArray jsonArray = JSONArray.fromObject(data, getContext().getJsonConfig());

				if (cls == null) {
					return jsonArray;
				}

				Object[] userlist = (Object[]) JSONArray.toArray(jsonArray, cls);
				if ((userlist == null) || (userlist.length <= 0)) {
					return null;
				}

				List ls = new ArrayList();
				for (int i = 0; i < userlist.length; i++) {
					ls.add(userlist[i]);
				}
				return ls;
			} catch (JSONException e) {
				return null;
			}

		}

		if ((data.equalsIgnoreCase("null")) || (data.length() <= 0)) {
			return null;
		}

		JSONObject jb = JSONObject.fromObject(data, getContext().getJsonConfig());
		if (cls == null) {
			return jb;
		}

		return JSONObject.toBean(jb, cls);
	}

	public Object getXMLParameter(String paramId, Class cls)
    {
        String data = getParameter(paramId);
        if(data == null)
            return null;
        XMLSerializer se = new XMLSerializer();
        // The result is cast to JSONObject, so XML that the serializer reads as an array throws
        // ClassCastException.
        JSONObject obj = (JSONObject)se.read(data);
        if(cls != null)
        {
            return JSONObject.toBean(obj, cls);
        } else
        {
            return obj;
        }
    }

	/**
	 * A missing field reads as 0. Text that does not parse, such as "12a", becomes a
	 * FormatErrorException carrying that text. The field value must be a String or the cast fails.
	 */
	public int getFieldIntValue(String fieldName) throws FormatErrorException {
		String text = (String) moduleContext.getFieldValue(fieldName);
		if (text == null) {
			return 0;
		}
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			throw new FormatErrorException(text);
		}
	}

	public Object getFieldValue(String fieldName) {
		return moduleContext.getFieldValue(fieldName);
	}

	public String getStringFieldValue(String fieldName) {
		return (String) moduleContext.getFieldValue(fieldName);
	}

	/**
	 * A missing field gives null, and text that Utils.getDate cannot parse becomes a
	 * FormatErrorException.
	 */
	public Date getFieldDateValue(String fieldName) throws FormatErrorException {
		String text = (String) moduleContext.getFieldValue(fieldName);
		if (text == null) {
			return null;
		}
		try {
			return Utils.getDate(text);
		} catch (ParseException e) {
			throw new FormatErrorException(text);
		}
	}

	/**
	 * Same contract as getFieldDateValue, but parsed with Utils.getDateTime.
	 */
	public Date getFieldDateTimeValue(String fieldName) throws FormatErrorException {
		String text = (String) moduleContext.getFieldValue(fieldName);
		if (text == null) {
			return null;
		}

		try {
			return Utils.getDateTime(text);
		} catch (ParseException e) {
			throw new FormatErrorException(text);
		}
	}

	public String[] getFieldValues(String fieldName) {
		return moduleContext.getFieldValues(fieldName);
	}

	public void setFieldValue(String fieldName, Object value) {
		moduleContext.setFieldValue(fieldName, value);
	}

	/**
	 * Primitives are boxed because the context stores field values as objects.
	 */
	public void setFieldValue(String fieldName, boolean value) {
		moduleContext.setFieldValue(fieldName, Boolean.valueOf(value));
	}

	public void setFieldValue(String fieldName, int value) {
		moduleContext.setFieldValue(fieldName, new Integer(value));
	}

	public void setRequestAttribute(String name, Object obj) {
		moduleContext.setRequestAttribute(name, obj);
	}

	public Object getRequestAttibute(String name) {
		return moduleContext.getRequestAttibute(name);
	}

	public String getLocaleMessage(String code) {
		return moduleContext.getLocaleMessage(code, null, null);
	}

	public String getLocaleMessage(String code, Object[] args) {
		return moduleContext.getLocaleMessage(code, args, null);
	}

	public String getLocaleMessage(String code, Object[] args, String defaultMsg) {
		return moduleContext.getLocaleMessage(code, args, defaultMsg);
	}

	/**
	 * Returns null for a non-multipart request or a failed parse. Form fields are skipped over,
	 * and when several files arrive the last file item wins.
	 */
	public FileItem getUploadFile() {
		HttpServletRequest request = getContext().getRequest();
		FileItem fileItem = null;
		Map map = null;

		if (FileUpload.isMultipartContent(request)) {
			DiskFileUpload upload = new DiskFileUpload();
			// Part headers, including file names, are decoded as GBK.
			upload.setHeaderEncoding("GBK");

			List items = null;
			try {
				items = upload.parseRequest(request);
			} catch (FileUploadException e) {
				e.printStackTrace();
				return fileItem;
			}
			Iterator itr = items.iterator();

			while (itr.hasNext()) {
				FileItem item = (FileItem) itr.next();
				if (item.isFormField()) {
					if (map == null) {
						map = new HashMap();
					}

					map.put(item.getFieldName(), item.getString());
				} else {
					fileItem = item;
				}
			}
		} else {
			return fileItem;
		}

		return fileItem;
	}

	/**
	 * Does nothing when the form has no configuration or no controls. Otherwise it replaces own
	 * with a fresh OwnForm filled by FormUtils.InitOwnForm, wraps any failure in a SysException,
	 * and then applies configControl.
	 */
	public void initFormControl() {
		String fid = getFormId();

		FormConfig cont = EFormService.instance.getFormConfiguration(fid);
		if ((cont == null) || (cont.getFormControls() == null)) {
			return;
		}

		own = new OwnForm();
		try {
			if (cont != null)
				FormUtils.InitOwnForm(own, cont, fid);
		} catch (Exception e) {
			e.printStackTrace();
			throw new SysException("Init form control of " + fid + " error.", e);
		}

		configControl();
	}

	/**
	 * own must be non-null here. A null document permission leaves the mode unchanged, and "r" or
	 * "w" in any case sets whole-form read or write mode. Any other value applies per-field rules:
	 * read fields get rule "false" and write fields get "true". Field-controlled mode is set only
	 * when at least one of the two lists exists.
	 */
	protected void configControl() {
		if (own.getDocumentPopedom() == null) {
			return;
		}
		if (own.getDocumentPopedom().equalsIgnoreCase("r")) {
			getContext().setFormControlled(ModuleContext.EDITORMODE_READ);
		} else if (own.getDocumentPopedom().equalsIgnoreCase("w")) {
			getContext().setFormControlled(ModuleContext.EDITORMODE_WRITE);
		} else {
			boolean isFC = false;
			if (own.getReadFields() != null) {
				Iterator itor = own.getReadFields().iterator();
				while (itor.hasNext()) {
					setVisMode(null, (String) itor.next(), "false", "2");
				}
				isFC = true;
			}
			if (own.getWriteFields() != null) {
				Iterator itor = own.getWriteFields().iterator();
				while (itor.hasNext()) {
					setVisMode(null, (String) itor.next(), "true", "2");
				}

				isFC = true;
			}

			if (isFC)
				getContext().setFormControlled(ModuleContext.EDITORMODE_FC);
		}
	}

	/**
	 * Uses the PARAMMAP field when it is present. Otherwise it builds params from the request: cmd
	 * from _field, plus id and formid, and data parsed from "data" into the form's inner data
	 * class. It then dispatches via callAction and sets a success tip; any exception skips that
	 * tip.
	 */
	public String defaultAction() throws Exception {
		Map params = (Map) getFieldValue(ModuleContext.PARAMMAP);
		if (params == null) {
			params = new HashMap();

			String formid = getFormId();
			if (formid != null) {
				Object data = null;
				FormConfig cont = EFormService.instance.getFormConfiguration(formid);

				if (cont != null) {
					data = getObjectParameter("data", cont.getInnerDataClass());
					params.put("pojoClass", cont.getInnerDataClass());
				}

				String cmd = getParameter("_field");
				String id = getParameter("id");

				params.put("cmd", cmd);
				params.put("id", id);
				params.put("formid", formid);
				params.put("data", data);
			}

		}

		String cmd = (String) params.get("cmd");
		Object data = params.get("data");
		callAction(cmd, data, params);

		setTipMessage("成功", "操作成功");
		return null;
	}

	/**
	 * Commands come from the OwnForm's operations or, when that is null, from the form
	 * configuration's workflow commands; none at all gives "".
	 */
	public String getCommands() {
		List formCommands = getOwnform().getOperations();
		if (formCommands == null) {
			FormConfig cont = EFormService.instance.getFormConfiguration(getFormId());
			if (cont != null)
				formCommands = cont.getWfaCommands();
		}

		if (formCommands == null || formCommands.size() == 0) {
			return "";
		}

		ServiceHelper services = (ServiceHelper) getContext().getBean("CommonServices");

		List cmds = new ArrayList();

		if (formCommands != null) {
			Set renderedCmds = new HashSet();

			Iterator iter = formCommands.iterator();
			while (iter.hasNext()) {
				String commandId = (String) iter.next();
				// Command ids are "##"-separated segments; the segments feed message formatting,
				// ServiceDef lookup and the fallback forms below.
				String[] commandStr = commandId.split("##");
				// Duplicate ids are rendered once, and their events are registered once.
				if (renderedCmds.contains(commandId)) {
					continue;
				}
				renderedCmds.add(commandId);

				// Lookup tries the first segment first and then the whole id, so one registered
				// def can serve parameterised ids.
				ServiceDef command = (ServiceDef) services.getServices().get(commandStr[0]);
				if (command == null) {
					command = (ServiceDef) services.getServices().get(commandId);
				}

				EventInfo eInfo = null;
				String field = null;
				if (command != null) {
					String dispName = command.getDispName();
					// Segments become format arguments: dispName "Send {1}" with id "send##Report"
					// gives "Send Report".
					dispName = MessageFormat.format(dispName, (Object[]) commandStr);

					// A non-zero type renders a script button whose handler is the def's method
					// with the context path substituted and the segments formatted in; if building
					// it throws, the command is dropped. No event is registered for it.
					if (command.getType() != 0) {
						try {
							Map button = new HashMap();

							button.put("name", commandId);

							button.put("text", dispName);

							button.put("xtype", "ec_button");

							String script = command.getMethod();
							script = script.replace("$_context.getContextPath()", getContext().getContextPath());

							button.put("handler", "function() {" + MessageFormat.format(script, commandStr) + "}");

							cmds.add(button);

							continue;
						} catch (Exception e) {
							continue;
						}

					}

					try {
						Map child = new HashMap();
						child.put("name", command.getField());
						child.put("text", dispName);
						// Type 0 renders a button named by the def's field, marked submit_obj when
						// the def has no ref, and binds a click event to that field.
						if (command.getRef() == null) {
							child.put("type", "submit_obj");
						}
						child.put("xtype", "button");
						cmds.add(child);
					} catch (Exception e) {
					}

					eInfo = new EventInfo();
					field = command.getField();
					eInfo.setField(new String[] { field });
					eInfo.setEvent(new String[] { "click" });
					eInfo.setMethod(null);
					String ref = (command.getRef() == null) ? "" : command.getRef();
					eInfo.setRef(new String[] { ref });
					eInfo.setTarget(new String[] { "self" });
				} else if (commandStr[0].equals("call") && commandStr.length >= 5) {
					try {
						Map button = new HashMap();
						button.put("name", commandId);
						button.put("text", commandStr[1]);
						button.put("xtype", "button");
						cmds.add(button);
					} catch (Exception e) {
					}
					eInfo = new EventInfo();
					field = commandId;
					eInfo.setField(new String[] { field });
					eInfo.setEvent(new String[] { "click" });
					eInfo.setMethod(null);

					String ref = commandStr[4];
					eInfo.setRef(new String[] { ref });
					eInfo.setTarget(new String[] { "self" });
				} else if (commandStr.length == 4) {
					Map button = new HashMap();
					button.put("name", commandId);
					button.put("text", commandStr[1]);

					if (commandStr[0].indexOf("submit") != -1) {
						button.put("type", "submit_obj");
					}

					button.put("xtype", "button");
					cmds.add(button);
				}

				if ((eInfo != null) && (field != null))
					getContext().addEvent(field, eInfo);
			}
		}

		// The JSON objects are joined with commas and no enclosing brackets, so the caller
		// supplies the array syntax.
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < cmds.size(); i++) {
			if (i > 0) {
				buff.append(",");
			}
			buff.append(JSONObject.fromObject(cmds.get(i), getContext().getJsonConfig()));
		}

		return buff.toString();
	}

	/**
	 * Runs the service bound to field, passing data and params.
	 */
	protected void callAction(String field, Object data, Map params) throws Exception {
		ServiceHelper services = (ServiceHelper) getContext().getBean("CommonServices");

		// A command naming its bean and method runs only when the form offers it to the current user.
		if (field.split("##").length >= 4) {
			OwnForm allowed = new OwnForm();
			FormConfig cont = EFormService.instance.getFormConfiguration(getFormId());
			if (cont != null)
				FormUtils.InitOwnForm(allowed, cont, getFormId());
			if (allowed.getOperations() == null || !allowed.getOperations().contains(field))
				throw new SysException("Command " + field + " is not allowed.");
		}

		// A registered ServiceDef takes precedence over interpreting the command string.
		ServiceDef sDef = (ServiceDef) services.getServices().get(field);
		if (sDef != null)
			try {
				Method m = null;

				Object target = sDef.getService();

				// A service value of "this" invokes the method on this module, resolved against
				// the runtime subclass.
				if ((target instanceof String) && (target.equals("this"))) {
					m = sDef.getCaller(getClass());
					if (m != null)
						m.invoke(this, new Object[] { data, params });
					else
						System.out.println(getClass() + "'s method: " + sDef.getMethod() + " is missing.");
				} else {
					m = sDef.getCaller(null);

					if (m != null)
						m.invoke(target, new Object[] { data, params });
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				throw e;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				throw e;
			} catch (InvocationTargetException e) {
				e.printStackTrace();
				throw e;
			}
		else {
			// Unregistered commands of four or more segments name a bean at index 2 and a method
			// at index 3.
			String[] commandStr = field.split("##");

			if (commandStr.length >= 4) {
				String bean = commandStr[2];
				String method = commandStr[3];

				if (bean.equals("this")) {
					// Methods on this module are looked up with no parameters and invoked without
					// data or params.
					Method m = getClass().getMethod(method);
					m.invoke(this);

				} else {
					Object service = getContext().getBean(bean);
					if (service != null) {
						// Bean methods must take (Object, Map); getMethod throws
						// NoSuchMethodException otherwise.
						Method caller = service.getClass().getMethod(method, new Class[] { Object.class, Map.class });
						if (caller != null) {
							sDef = new ServiceDef();
							sDef.setCaller(caller);
							sDef.setField(field);
							sDef.setDispName(commandStr[1]);
							sDef.setService(service);
							sDef.setMethod(commandStr[3]);
							if (commandStr.length > 4)
								sDef.setRef(commandStr[4]);
							else {
								sDef.setRef("");
							}

							// The built def is cached under the full id, so later calls take the
							// registered path above.
							services.getServices().put(field, sDef);
							caller.invoke(service, new Object[] { data, params });
						}
					}
				}

			}
		}
	}

	/**
	 * The explicit form id wins; otherwise the proxy's path serves as the id.
	 */
	public String getFormId() {
		if (formId != null)
			return formId;

		return getContext().getProxy().getPath();
	}

	/**
	 * Adds to the OwnForm operation list that getCommands reads before falling back to the
	 * configuration.
	 */
	public void addFormCommand(String key) {
		getOwnform().getOperations().add(key);
	}

	/**
	 * Lazily creates an empty OwnForm so callers never receive null.
	 */
	public OwnForm getOwnform() {
		if (own == null) {
			own = new OwnForm();
		}
		return own;
	}

	/**
	 * configControl runs immediately, so ownform must not be null.
	 */
	public void setOwnform(OwnForm ownform) {
		own = ownform;
		configControl();
	}

	public void setFormId(String formid) {
		formId = formid;
	}
}
