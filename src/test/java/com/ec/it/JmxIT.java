/*
 * Starts the app with test-eager.xml and checks its MBeans over the RMI connector on
 * EmbeddedApp.jmxPort. The test first makes three .do requests, one of them to an unknown module,
 * and opens one signed-in session. It then checks the app MBean's attributes and query operations,
 * the counts on the factory and hello MBeans, and that clearStatistic and reloadModule start the
 * counts from zero. Finally it stops the app itself and checks that the Spring context is no
 * longer active and that no MBean in the ec domain is left on the platform server; the rule's own
 * stop then finds nothing to do.
 */
package com.ec.it;

import static com.ec.it.EmbeddedApp.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.ClassRule;
import org.junit.Test;

/** The app, factory and module MBeans, reached through the RMI connector. */
public class JmxIT {

	private static final String APP = "ec:WebApp=ec";

	private static final String FACTORY = "ec:WebApp=ec,type=Module";

	private static final String HELLO = "ec:WebApp=ec,type=Module,path=/example/hello";

	@ClassRule
	public static final EmbeddedApp EAGER_APP = new EmbeddedApp("test-eager.xml");

	private static Object attribute(MBeanServerConnection server, String name, String attribute) throws Exception {
		return server.getAttribute(new ObjectName(name), attribute);
	}

	/** onSuccess runs after the answer is written, so a count may lag a moment behind the request. */
	private static void awaitCount(MBeanServerConnection server, String name, String attribute, int expected) throws Exception {
		// Polls up to 50 times, 100 ms apart, about five seconds in all, then asserts once more so
		// that a timeout reports the last value seen.
		for (int i = 0; i < 50 && !attribute(server, name, attribute).equals(expected); i++)
			Thread.sleep(100);
		assertEquals(expected, attribute(server, name, attribute));
	}

	private static Object invoke(MBeanServerConnection server, String name, String operation, String arg) throws Exception {
		// With a null arg the operation is called with no parameters; otherwise with a single
		// String parameter.
		return server.invoke(new ObjectName(name), operation, arg == null ? null : new Object[] { arg },
				arg == null ? null : new String[] { String.class.getName() });
	}

	@Test
	public void exposesTheAppTheFactoryAndTheModules() throws Exception {
		get("/example/hello.do");
		get("/example/hello.do?_field=greet&_event=click&name=Max");
		get("/nosuch.do");
		// Opens the one session that SessionCount and querySessionInfosXML report below.
		EmbeddedApp.sessionCookie("/signin?id=1");

		// Must match the address start() puts into ec.jmx.serviceURL.
		JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + EmbeddedApp.jmxPort + "/ec"));
		try {
			MBeanServerConnection server = connector.getMBeanServerConnection();
			assertEquals("ec", attribute(server, APP, "Name"));
			assertEquals(EmbeddedApp.WEBAPP.getAbsolutePath() + "/", attribute(server, APP, "Home"));
			// "0D0H" means the app has run less than an hour.
			assertTrue(((String) attribute(server, APP, "RunningTime")).matches("0D0H\\d+M\\d+S"));
			assertTrue((Integer) attribute(server, APP, "BeanCount") > 10);
			assertEquals(1, attribute(server, APP, "SessionCount"));
			String sessions = (String) invoke(server, APP, "querySessionInfosXML", null);
			assertTrue(sessions, sessions.contains("<name>EC_CURRUSER</name>") && sessions.contains("<className>com.tansun.easycare.org.model.BasicPersonInfo</className>"));
			assertTrue(((String) invoke(server, APP, "queryBeanInfosXML", null)).contains("<name>_runner</name>"));
			assertTrue(((String) invoke(server, APP, "queryClassURL", "com.ec.app.SpringWebApp")).endsWith("WEB-INF/classes/com/ec/app/SpringWebApp.class"));
			assertTrue(((String) invoke(server, APP, "queryClassPath", null)).length() > 0);

			assertEquals(2, attribute(server, FACTORY, "ModuleDefCount"));
			// 3 counts the two hello requests and /nosuch.do; /signin is not a .do request.
			awaitCount(server, FACTORY, "RequestCount", 3);
			// The single error is the request for /nosuch.do.
			assertEquals(1, attribute(server, FACTORY, "ErrorRequestCount"));
			awaitCount(server, HELLO, "SuccessRequestCount", 2);
			assertEquals("com.ec.example.HelloModule", attribute(server, HELLO, "ClassName"));
			assertEquals("selectItemService(cache:false); ", attribute(server, HELLO, "Beans"));
			assertTrue(((String) invoke(server, HELLO, "queryJSDef", null)).startsWith("{\n\ttitle: 'Hello'"));
			assertEquals(true, attribute(server, "ec:WebApp=ec,type=Module,path=/example/leave", "HasJSVelocityTemplate"));

			invoke(server, FACTORY, "clearStatistic", null);
			invoke(server, FACTORY, "reloadModule", null);
			// reloadModule registers the module MBean again under the same name.
			assertTrue(server.isRegistered(new ObjectName(HELLO)));
			get("/example/hello.do");
			// After clearStatistic both counts start from zero, so the one request gives 1.
			awaitCount(server, FACTORY, "RequestCount", 1);
			awaitCount(server, HELLO, "RequestCount", 1);
		} finally {
			connector.close();
		}

		// The Spring root is fetched before stop(); it is held as Object, so isActive is called by
		// reflection.
		Object spring = EmbeddedApp.context.getServletContext().getAttribute("org.springframework.web.context.WebApplicationContext.ROOT");
		EmbeddedApp.stop();
		assertEquals(Boolean.FALSE, spring.getClass().getMethod("isActive").invoke(spring));
		// The MBeans sit on this JVM's platform server, so it can be queried directly after Tomcat
		// stops.
		assertEquals(0, ManagementFactory.getPlatformMBeanServer().queryNames(new ObjectName("ec:*"), null).size());
	}
}
