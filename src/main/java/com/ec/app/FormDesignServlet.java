/*
 * Serves a form designer: the cmd parameter picks an action that lists, reads or saves form
 * definitions. File-based forms come from the module factory's definitions and paths, and a save
 * updates both the in-memory ModuleDef and the .js resource beside the module class. Database
 * forms live in table ec_form and are reached through the JdbcTemplate. The factory, runner and
 * template beans are fetched in init from the WebApp in the servlet context, so init must run
 * before any request. Every reply goes to the response writer, which is closed at the end.
 */
package com.ec.app;

import com.ec.api.WebApp;
import net.sf.json.JSONArray;
import com.ec.module.ModuleFactoryImpl;
import com.ec.module.ModuleRunnerImpl;
import com.ec.module.define.ModuleDef;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 模块设计Servlet，类名以及表单定义修改
 * 
 */
public class FormDesignServlet extends HttpServlet implements Servlet {


	private ModuleFactoryImpl factory;

	private ModuleRunnerImpl runner;

	private JdbcTemplate template;

	@Override
	public void init(ServletConfig servletconfig) throws ServletException {
		super.init(servletconfig);
		WebApp app = (WebApp) servletconfig.getServletContext().getAttribute(
				WebApp.INSTANCE);
		if (app == null)
			throw new ServletException(
					"Web app instance not found in servlet context.");
		// All three beans come from the WebApp; "_runner" is used here only for its JSON config.
		factory = (ModuleFactoryImpl) app.getBean("_factory");
		this.template = (JdbcTemplate) app.getBean("jdbcTemplate");
		runner = (ModuleRunnerImpl) app.getBean("_runner");
	}

	private void handler(final HttpServletRequest request,
			final HttpServletResponse response) throws ServletException,
			IOException {
		// The encoding must be set before the first getParameter call, otherwise the parameters
		// are already decoded with the container's default.
		try {
			// 设置编码格式
			request.setCharacterEncoding("UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		final String action = request.getParameter("cmd");
		response.setContentType("text/json; charset=GBK");
		final Writer writer = response.getWriter();
		if (action != null && action.equals("save_changes")) {
			String content = request.getParameter("content");
			content = URLDecoder.decode(content, "UTF-8");// 解码

			final String file = request.getParameter("filename");
			Map defs = factory.getModuleDefs();
			Map paths = factory.getModulePaths();
			// A module not yet loaded but known by path is reloaded from its class name, so a save
			// works on modules the factory has not loaded.
			ModuleDef okDef = (ModuleDef) defs.get(file);
			if (okDef == null && paths.get(file) != null) {
				String cls = (String) paths.get(file);
				okDef = factory.reloadModule(file, cls);
			}

			boolean saved = false;
			if (okDef != null) {
				String className = okDef.getName();
				try {
					Class cls = Class.forName(className);
					String simpleName = className;
					// The resource name is the class's simple name plus .js, e.g. com.x.OrderForm
					// gives OrderForm.js, looked up next to the class.
					int index = simpleName.lastIndexOf(".");
					if(index>0) simpleName = simpleName.substring(index+1);
					URL url = cls.getResource(simpleName + ".js");
					// The in-memory definition keeps the raw JSON, while the file gets the "var
					// form = " prefix.
					okDef.setPageDef(content);
					content = "var form = " + content;

					File f = new File(url.getFile());
					Writer fo = new FileWriter(f);
					try {
						fo.write(content);
						fo.flush();
					} finally {
						fo.close();
					}
					saved = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// saved is true only when the file write finished; any exception above, such as a
			// class or .js resource that can't be found, leaves it false.
			writer.write(saved ? "{success: true, message:'保存成功.'}" : "{success: false, message:'保存失败.'}");
		} else if (action != null && action.equals("save_dbchanges")) {
			String content = request.getParameter("content");
			// Spaces in the received value become %2B so that decoding turns them into '+', e.g.
			// "a b" becomes "a%2Bb" and then "a+b".
			content = content.replaceAll(" ", "%2B");
			final String content1 = URLDecoder.decode(content, "UTF-8");// 解码
			final String file = request.getParameter("filename");
			template.execute(new ConnectionCallback() {
				public Object doInConnection(Connection conn)
						throws SQLException, DataAccessException {
					String sql="update ec_form set form=? where name=?";
					PreparedStatement st = conn.prepareStatement(sql);
					try {
						// Stored as bytes from String.getBytes(), which uses the platform default
						// charset.
						st.setBytes(1, content1.getBytes());
						st.setString(2, file);
						// Update first; when no row has that name, a new row is inserted with its
						// id from the sequence seq_ec_form, so saving acts as an upsert by name.
						int s = st.executeUpdate();
						if(s<1){
							sql = "INSERT INTO ec_form(id,name,form) VALUES (seq_ec_form.nextval,?,?)";
							PreparedStatement st1 = conn.prepareStatement(sql);
							try {
								st1.setBytes(2, content1.getBytes());
								st1.setString(1, file);
								st1.execute();
							} finally {
								st1.close();
							}
						}
					} finally {
						st.close();
					}
					return null;
				}
				
			});

			// Success is written once execute returns; a SQL failure surfaces as an exception from
			// execute rather than as a failure message.
			writer.write("{success: true, message:'保存成功.'}");
		} else if (action != null && action.equals("get_files")) {
			// Each module path becomes a two-element list [path, path], so the client gets an
			// array of pairs such as [["a","a"],["b","b"]].
			List nodeList = new ArrayList();
			Iterator itor = factory.getModulePaths().keySet().iterator();
			while (itor.hasNext()) {
				String path = (String) itor.next();
				List item = new ArrayList();
				item.add(path);
				item.add(path);
				nodeList.add(item);
			}
			writer.write(JSONArray.fromObject(nodeList, runner.getJsonConfig())
					.toString());
		} else if (action != null && action.equals("get_dbfiles")) {
			// Same pair format as get_files, built from every name in ec_form; the list is final
			// so the callback can fill it.
			final List nodeList = new ArrayList();
			template.execute(new ConnectionCallback() {
				public Object doInConnection(Connection conn)
						throws SQLException, DataAccessException {
					String sql="select name from ec_form";
					PreparedStatement st = conn.prepareStatement(sql);
					ResultSet set = st.executeQuery();
					while(set.next()){
						String s = set.getString(1);
						List sl = new ArrayList();
						sl.add(s);
						sl.add(s);
						nodeList.add(sl);
					}
					st.close();
					return null;
				}
				
			});
			writer.write(JSONArray.fromObject(nodeList, runner.getJsonConfig())
					.toString());
		} else if (action != null && action.equals("get_dbcontent")) {
			final String file = request.getParameter("filename");
			// The callback appends to this buffer; it stays empty when no row matches, and that
			// case is answered with 404.
			final StringBuffer buff = new StringBuffer();
			template.execute(new ConnectionCallback() {
				
				public Object doInConnection(Connection conn)
						throws SQLException, DataAccessException {
					String sql="select form from ec_form where name = ?";
					PreparedStatement st = conn.prepareStatement(sql);
					st.setString(1, file);
					ResultSet set = st.executeQuery();
					if(set.next()){
						// Only the first matching row is read; its bytes become a String using the
						// platform default charset.
						buff.append("var form=").append(new String(set.getBytes(1)));
					}
					st.close();
					return null;
				}
			});
			if (buff.length()>0) {
				writer.write(buff.toString());
			} else {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			}

		} else if (action != null && action.equals("get_content")) {
			final String file = request.getParameter("filename");
			Map defs = factory.getModuleDefs();
			Map paths = factory.getModulePaths();
			ModuleDef okDef = (ModuleDef) defs.get(file);
			// As in save_changes, a module known only by path is reloaded before its page
			// definition is read.
			if (okDef == null && paths.get(file) != null) {
				String cls = (String) paths.get(file);
				okDef = factory.reloadModule(file, cls);
			}

			// 404 when the module is unknown or has no page definition stored.
			if (okDef != null && okDef.getPageDef() != null) {
				String def = okDef.getPageDef();
				def = "var form = " + def;
				writer.write(def);
			} else {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		}
		// Closed for every cmd; an unknown or missing cmd produces an empty body.
		writer.close();
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		handler(request, response);
	}

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		handler(request, response);
	}

	class SelectItem {
		String name;
		String id;
		public SelectItem(String id,String name){
			this.name = name;
			this.id = id;
		}
	}
}
