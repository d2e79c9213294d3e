/*
 * Serves and saves a user's portal layout. GET loads every stored portlet definition and the
 * layout config of the session user (or of a configured default user), then writes them out as two
 * JavaScript variable assignments. POST with action save_layout stores a new layout for the
 * session user and replies with a success flag. Both handlers use plain JDBC on the Hibernate
 * session's connection, inside a HibernateTemplate callback. init must find the shared WebApp in
 * the servlet context before any request arrives.
 */
package com.ec.app;

import com.ec.api.WebApp;
import com.tansun.easycare.org.model.BasicPersonInfo;

import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.orm.hibernate3.HibernateTemplate;

public class PortalServlet extends HttpServlet implements Servlet {
	
	/**
	 * Taken from the WebApp bean registry in init and shared by all requests.
	 */
	private HibernateTemplate template;
	/**
	 * User id whose layout is used for anonymous requests, and as a fallback when a user's own
	 * layout is blank; a non-numeric init parameter leaves it at 0.
	 */
	private int defaultid=0;
	
	public void init(ServletConfig servletconfig)
			throws ServletException {
		super.init(servletconfig);

		// The WebApp is put into the servlet context by the application's context listener, so
		// this servlet must initialise after it.
		WebApp app = (WebApp)servletconfig.getServletContext().getAttribute(WebApp.INSTANCE);
		if(app==null) {
			throw new ServletException("Web app instance not found in servlet context.");
		}
		this.template = (HibernateTemplate)app.getBean("hibernateTemplate");
		String id = this.getInitParameter("defaultid");
		if(id!=null) {
			try {
				this.defaultid = Integer.parseInt(id);
 			} catch(Exception e) {
 				this.defaultid=0;
 			}
		}
	}
	

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Filled inside the callback and read after it, so they are final locals rather than
		// return values.
		final List items = new ArrayList();
		final StringBuffer buff = new StringBuffer();
		BasicPersonInfo person = (BasicPersonInfo)request.getSession().getAttribute("EC_CURRUSER");
		// Without a session user, the default user's layout is shown.
		final int userid = (person==null)?this.defaultid:person.getId().intValue();

		template.execute(new HibernateCallback() {
			public Object doInHibernate(Session sess)
					throws HibernateException, SQLException {
				
				Connection dbcon = sess.connection();
				//取Portlet模块------------------------------------------
				String sql = "select PORTLETID, PORTLETCONTENT from EC_PORTALMODULE";
				PreparedStatement pstmt = dbcon.prepareStatement(sql);
				try {
					ResultSet res = pstmt.executeQuery();
					// Each row's content is appended as it stands, so it must already be a
					// JavaScript value.
					while(res.next()) {
						String content = res.getString("PORTLETCONTENT");
						items.add(content);
					}
					res.close();
					pstmt.close();

					//取用户门户布局的配置/////////////////////////////////////////////
					sql = "select PORTALCONFIG from ec_org_persondetails where ID=?";
					pstmt = dbcon.prepareStatement(sql);
					pstmt.setInt(1, userid);
					res = pstmt.executeQuery();
					// Stays "{}" when the user has no row at all; the default-user fallback runs
					// only when a row exists but its config is null or empty.
					String conf = "{}";
					if(res.next()) {
						conf = res.getString("PORTALCONFIG");
						if(conf==null || conf.equals("")) {
							res.close();
							sql = "select PORTALCONFIG from ec_org_persondetails where ID=?";
							// Reuses the same prepared statement with only the id changed.
							// Example: user 42's config is "" and defaultid is 1, so user 1's
							// config is used, or "{}" if that is blank too.
							pstmt.setInt(1, defaultid);
							res = pstmt.executeQuery();
							if(res.next()) {
								conf = res.getString("PORTALCONFIG");
							}
							if(conf==null || conf.equals(""))
								conf = "{}";
						}
					}
					buff.append("var portletConfig = ").append(conf).append(";");
					res.close();
				} finally {
					pstmt.close();
				}
				
				return null;
			}
		});

		// Joins the definitions with commas, e.g. rows A and B give "var portletDefinitions =
		// [A,B];" after the config line.
		buff.append("var portletDefinitions = [");
		for(int i=0; i<items.size(); i++) {
			if(i>0)
				buff.append(",");
			buff.append(items.get(i));
		}
		buff.append("];");
		
		//输出到前台
		response.setContentType("text/json; charset=GBK");
		Writer writer = response.getWriter();
		writer.write(buff.toString());
		writer.close();
	}

	
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String action = request.getParameter("action");
		boolean saved = false;
		// Any other action, or a missing session user, skips the update and answers
		// {success:false}.
		if(action!=null && action.equals("save_layout")) {
			final String conf = request.getParameter("layout");
			BasicPersonInfo person = (BasicPersonInfo)request.getSession().getAttribute("EC_CURRUSER");
			if(person!=null) {
				final int userid = person.getId().intValue();
				template.execute(new HibernateCallback() {
					public Object doInHibernate(Session sess)
							throws HibernateException, SQLException {
						
						Connection dbcon = sess.connection();
						String sql = "update ec_org_persondetails set PORTALCONFIG=? where ID=?";
						PreparedStatement pstmt = dbcon.prepareStatement(sql);
						try {
							pstmt.setString(1, conf);
							pstmt.setInt(2, userid);
							pstmt.executeUpdate();
						} finally {
							pstmt.close();
						}
						
						return null;
					}
				});
				// Reached only if the update did not throw; an id that matches no row still counts
				// as saved.
				saved = true;
			}
		}
		
		//输出到前台
		Writer writer = response.getWriter();
		writer.write("{success:" + saved + "}");
		writer.close();
	}
}
