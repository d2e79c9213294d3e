/*
 * Starts the exploded web app in an embedded Tomcat and gives the integration tests static HTTP
 * helpers to call it. As a JUnit rule, before() runs start() and after() runs stop(). start()
 * fills the static fields tomcat, context, base and jmxPort, and every helper builds its URL from
 * base, so helpers work only while an app is running and one JVM holds one app at a time. Each
 * helper opens a connection, sends its request and hands the connection to read(), which returns
 * the body of both normal and error responses decoded as GBK.
 */
package com.ec.it;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.tomcat.util.descriptor.web.ApplicationParameter;
import org.junit.rules.ExternalResource;

/**
 * Deploys the exploded web app target/ec into an embedded Tomcat on a free loopback port. The test
 * classes are added to WEB-INF/classes (uncached, so that tests may change them), and extra Spring files given here are loaded after the
 * app's own applicationContext.xml. Each failsafe JVM runs one app: an IT class holds it as its
 * ClassRule.
 */
public class EmbeddedApp extends ExternalResource {

	/**
	 * Relative path, resolved against the working directory of the test JVM.
	 */
	public static final File WEBAPP = new File("target/ec");

	/**
	 * Set by start() and set back to null by stop(), so a second stop() is a no-op.
	 */
	public static Tomcat tomcat;

	/**
	 * Lets tests reach the servlet context, for example to read the Spring root context.
	 */
	public static Context context;

	public static String base;

	/**
	 * Chosen before Tomcat starts and passed to the app through system properties; tests connect
	 * to JMX on it.
	 */
	public static int jmxPort;

	private final String[] extraConfigs;

	/**
	 * Names of classpath resources that are added to the Spring configuration.
	 */
	public EmbeddedApp(String... extraConfigs) {
		this.extraConfigs = extraConfigs;
	}

	protected void before() throws Exception {
		start(extraConfigs);
	}

	/**
	 * Wraps the exception as unchecked, because ExternalResource.after() declares no checked
	 * exceptions.
	 */
	protected void after() {
		try {
			stop();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The system properties are set before tomcat.start(), so they are already in place while the
	 * app starts.
	 */
	private static void start(String... extraConfigs) throws Exception {
		jmxPort = freePort();
		System.setProperty("ec.jmx.createRMIRegistryUsePort", String.valueOf(jmxPort));
		System.setProperty("ec.jmx.serviceURL", "service:jmx:rmi:///jndi/rmi://localhost:" + jmxPort + "/ec");

		tomcat = new Tomcat();
		tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
		// Port 0 lets the system pick a free port; the real port is read back once Tomcat has
		// started.
		tomcat.setPort(0);
		// Binds the connector to the loopback address only.
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		// Tomcat's built-in defaults (default and JSP servlets, MIME types) are not added, so only
		// the app's own web.xml applies.
		tomcat.setAddDefaultWebXmlToWebapp(false);
		context = tomcat.addWebapp("/ec", WEBAPP.getAbsolutePath());
		WebResourceRoot root = new StandardRoot(context);
		// after the app's own classes, so that getResource("/") still names target/ec/WEB-INF/classes
		root.addPostResources(new DirResourceSet(root, "/WEB-INF/classes", new File("target/test-classes").getAbsolutePath(), "/"));
		// The setting covers the whole root, so files under target/ec are read fresh as well.
		root.setCachingAllowed(false);
		context.setResources(root);
		// For example, new EmbeddedApp("test-modules.xml") gives "/WEB-INF/applicationContext.xml
		// classpath:test-modules.xml", a space-separated list.
		String configs = "/WEB-INF/applicationContext.xml";
		for (String config : extraConfigs)
			configs += " classpath:" + config;
		ApplicationParameter param = new ApplicationParameter();
		param.setName("contextConfigLocation");
		param.setValue(configs);
		// With override false, a context-param of the same name in web.xml cannot replace this
		// value.
		param.setOverride(false);
		context.addApplicationParameter(param);
		tomcat.start();
		// getLocalPort() reports the port the system chose for port 0, and it is known only after
		// start().
		base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/ec";
	}

	/**
	 * Public so that a test can stop the app before the rule does; JmxIT does this.
	 */
	public static void stop() throws Exception {
		if (tomcat != null) {
			tomcat.stop();
			tomcat.destroy();
			tomcat = null;
		}
	}

	/**
	 * Binds to port 0, reads the port the system gave and closes the socket, so the port is free
	 * on return but not held.
	 */
	static int freePort() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		try {
			return socket.getLocalPort();
		} finally {
			socket.close();
		}
	}

	/**
	 * Encodes a query or form value as UTF-8 so that characters such as ?, & and = survive in a
	 * URL.
	 */
	public static String enc(String value) throws IOException {
		return URLEncoder.encode(value, "UTF-8");
	}

	/** GET path?query with an optional session cookie, the body read as GBK. */
	public static String get(String pathAndQuery, String cookie) throws IOException {
		// Without setDoOutput the connection sends a GET.
		HttpURLConnection conn = (HttpURLConnection) new URL(base + pathAndQuery).openConnection();
		if (cookie != null)
			conn.setRequestProperty("Cookie", cookie);
		return read(conn);
	}

	public static String get(String pathAndQuery) throws IOException {
		return get(pathAndQuery, null);
	}

	/** GET path?query asking for the given language. */
	public static String getIn(String language, String pathAndQuery) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(base + pathAndQuery).openConnection();
		conn.setRequestProperty("Accept-Language", language);
		return read(conn);
	}

	/** POST a form body (already encoded). */
	public static String post(String path, String body, String cookie) throws IOException {
		// setDoOutput(true) turns the request into a POST.
		HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		if (cookie != null)
			conn.setRequestProperty("Cookie", cookie);
		OutputStream out = conn.getOutputStream();
		// The body is sent as given, so callers encode its values, for example with enc().
		out.write(body.getBytes("UTF-8"));
		out.close();
		return read(conn);
	}

	/** POST multipart/form-data with the given fields and one file. */
	public static String upload(String path, String[] fields, String fileName, byte[] content) throws IOException {
		// The boundary is fixed, so field values and file content must not contain this line.
		String boundary = "----ecboundary";
		HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// fields holds name, value pairs one after another: {"cmd","upload","path","g1"} gives the
		// parts cmd=upload and path=g1. An odd length throws ArrayIndexOutOfBoundsException, and
		// an empty array sends only the file part.
		for (int i = 0; i < fields.length; i += 2) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes("UTF-8"));
		}
		// The file part is always named "file".
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		body.write(content);
		// The closing boundary ends with "--".
		body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		OutputStream out = conn.getOutputStream();
		body.writeTo(out);
		out.close();
		return read(conn);
	}

	/** The session cookie a response sets. */
	public static String sessionCookie(String pathAndQuery) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(base + pathAndQuery).openConnection();
		// Reading the response completes the request, so its headers are available afterwards.
		read(conn);
		// getHeaderField returns only the last Set-Cookie header, and splitting on ";" keeps
		// "NAME=value" without attributes such as Path. A response that sets no cookie gives a
		// NullPointerException.
		return conn.getHeaderField("Set-Cookie").split(";")[0];
	}

	private static String read(HttpURLConnection conn) throws IOException {
		// For codes of 400 and up getInputStream() throws, so the error body is read instead;
		// getErrorStream() may return null, and then the result is an empty string.
		InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buff = new byte[4096];
			int len;
			while ((len = in.read(buff)) != -1)
				out.write(buff, 0, len);
			in.close();
		}
		// The body is decoded as GBK whatever the response's Content-Type says.
		return out.toString("GBK");
	}
}
