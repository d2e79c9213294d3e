/*
 * Writes the error as a JSON object holding success false, the title and the message.
 */
package com.ec.response.error;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

/**
 * html请求的错误响应：{"success":false,"title":...,"message":...}.
 */
public class HtmlErrorResponse implements ErrorResponse {

	public void write(HttpServletResponse response, String title, String message) {
		Map error = new HashMap();
		error.put("success", Boolean.FALSE);
		error.put("title", title);
		error.put("message", message);
		try {
			// The content type is set before getWriter, so the writer encodes in GBK.
			response.setContentType("text/json; charset=GBK");
			Writer writer = response.getWriter();
			writer.write(JSONObject.fromObject(error).toString());
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
