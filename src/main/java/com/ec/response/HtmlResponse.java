/*
 * Writes the result of an html request. A page request on a module with an HTML definition gets
 * the rendered HTML. Every other request gets JSON state built from the context, and page requests
 * have the form definition prefixed to it. Events merge the module's declared events with those
 * the context added, keyed by field name, and expose only each event's ref and target.
 */
package com.ec.response;

import com.ec.api.ModuleContext;
import com.ec.module.ModuleProxy;
import com.ec.module.define.EventInfo;
import com.ec.module.define.FieldEventInfo;
import com.ec.request.HtmlRequest;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

/**
 * html响应：初始化时输出页面定义(form)或html页面，并输出上下文状态；事件之后只输出上下文状态。
 * 状态为字段值(values)、目标页面字段值(targets)、事件(events)、脚本(scripts)、视觉控制(visibility)、表单控制模式(formControlled)。
 */
public class HtmlResponse implements WebResponse {

	private String type;

	private ModuleProxy module;

	private ModuleContext ctx;

	public void init(String type, ModuleProxy module, ModuleContext ctx) {
		this.type = type;
		this.module = module;
		this.ctx = ctx;
	}

	public void write(HttpServletRequest request, HttpServletResponse response) throws IOException {
		boolean page = HtmlRequest.PAGE.equals(type);
		// type is the string returned by HtmlRequest.handle, so after an event even an HTML module
		// answers with JSON.
		if (page && module.getDef().getHtmlDef() != null) {
			// Setting the content type before getWriter makes the writer encode in GBK.
			response.setContentType("text/html; charset=GBK");
			Writer writer = response.getWriter();
			writer.write(module.getHtml(ctx));
			writer.close();
			return;
		}

		// The page goes first: a template may add events, as AbstractModule.getCommands does.
		String form = page ? module.getForm(ctx) : null;
		Map events = new HashMap();
		addEvents(events, module.getEvents());
		// Context events are added after module events, so a field present in both keeps only the
		// context's event map; the maps are replaced, not merged event by event.
		addEvents(events, ctx.getEvents());
		Map state = new HashMap();
		state.put("values", ctx.getFieldValueMaps(null));
		state.put("targets", ctx.getTargetFieldValues());
		state.put("events", events);
		state.put("scripts", ctx.getScript());
		state.put("visibility", ctx.getVisibility());
		state.put("formControlled", new Integer(ctx.getFormControlled()));
		// json-lib serializes with the context's JsonConfig, so its settings apply to every state
		// entry.
		String json = JSONObject.fromObject(state, ctx.getJsonConfig()).toString();
		// Splices the raw form text in as the first member, so {"values":…} becomes
		// {"form":<form>,"values":…}. The form text is not parsed and can use JavaScript object
		// syntax. Because state always holds six keys, the comma never comes before a closing
		// brace.
		if (form != null)
			json = "{\"form\":" + form + "," + json.substring(1);

		response.setContentType("text/json; charset=GBK");
		Writer writer = response.getWriter();
		writer.write(json);
		writer.close();
	}

	/**
	 * 字段-事件名-{ref,target}.
	 */
	private static void addEvents(Map events, Map fieldEvents) {
		// A null map from the module or the context adds nothing.
		if (fieldEvents == null)
			return;
		Iterator iter = fieldEvents.values().iterator();
		while (iter.hasNext()) {
			FieldEventInfo fieldEvent = (FieldEventInfo) iter.next();
			Map map = new HashMap();
			Iterator eventIter = fieldEvent.getEvents().entrySet().iterator();
			while (eventIter.hasNext()) {
				Map.Entry entry = (Map.Entry) eventIter.next();
				EventInfo info = (EventInfo) entry.getValue();
				Map event = new HashMap();
				event.put("ref", info.getRef());
				event.put("target", info.getTarget());
				map.put(entry.getKey(), event);
			}
			events.put(fieldEvent.getFieldName(), map);
		}
	}
}
