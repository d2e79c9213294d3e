/*
 * STAND-IN: sign-in belongs to the larger application and is not rebuilt here. This servlet only
 * lets the portal run for a user: GET /signin?id=N puts a BasicPersonInfo with that id into the
 * session under EC_CURRUSER; without id it signs the session out. It checks no password.
 */
package com.tansun.easycare.org;

import com.tansun.easycare.org.model.BasicPersonInfo;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SignInServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String id = request.getParameter("id");
		if (id == null) {
			request.getSession().removeAttribute("EC_CURRUSER");
		} else {
			BasicPersonInfo person = new BasicPersonInfo();
			person.setId(Integer.valueOf(id));
			request.getSession().setAttribute("EC_CURRUSER", person);
		}
		response.setContentType("text/json; charset=GBK");
		response.getWriter().write("{success:true}");
	}
}
