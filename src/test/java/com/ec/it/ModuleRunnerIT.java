/*
 * Drives the module runner on *.do using test-modules.xml: the hello example, forwarding, error
 * answers, transaction outcomes, messages in the user's language, html and custom forms, and
 * reloading in develop mode. The transaction tests fire events on /test/tx.do and then use
 * count(), which polls the same module's count event until the row count reaches the expected
 * value. errors() reads the error counter straight from the platform MBean server, since the test
 * runs in the same JVM as Tomcat. The develop mode test changes a file under target/test-classes
 * and a system property, and restores both in finally.
 */
package com.ec.it;

import static com.ec.it.EmbeddedApp.get;
import static com.ec.it.EmbeddedApp.getIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;

import javax.management.ObjectName;

import org.junit.ClassRule;
import org.junit.Test;

/** AppServlet on *.do: the example module and the test modules of test-modules.xml. */
public class ModuleRunnerIT {

	@ClassRule
	public static final EmbeddedApp APP = new EmbeddedApp("test-modules.xml");

	@Test
	public void opensTheExampleWithItsInitValues() throws Exception {
		String page = get("/example/hello.do");
		assertTrue(page, page.startsWith("{\"form\":{\n\ttitle: 'Hello'"));
		assertTrue(page, page.contains("{\"id\":\"green\",\"text\":\"Green\",\"selected\":false}"));
		assertTrue(page, page.contains("{\"id\":2,\"text\":\"Bob\",\"selected\":false}"));
		assertTrue(page, page.contains("\"events\":{\"greet\":{\"click\":"));
	}

	@Test
	public void firesAnEventWithTheFormValues() throws Exception {
		// An event answer carries only the changed fields, not the form.
		String answer = get("/example/hello.do?_field=greet&_event=click&name=Zoe");
		assertTrue(answer, answer.contains("\"greeting\":\"Hello, Zoe!\""));
		assertFalse(answer, answer.contains("\"form\""));
		// An empty name is caught by validation, and its message comes back in _valid.
		answer = get("/example/hello.do?_field=greet&_event=click&name=");
		assertTrue(answer, answer.contains("\"_valid\":[{\"field\":\"name\",\"message\":\"Please enter a name.\"}]"));
	}

	@Test
	public void forwardsByPathAndByNameInTheSameContext() throws Exception {
		// The target sees the field "from" set by ForwardModule before the forward, and its URI
		// includes the context path /ec.
		String answer = get("/test/forward.do?to=/test/target.do");
		assertTrue(answer, answer.startsWith("{\"form\":{title: 'target'}"));
		assertTrue(answer, answer.contains("\"from\":\"forward\""));
		assertTrue(answer, answer.contains("\"target\":\"/ec/test/target.do\""));
		// A forward may also name the module class, with .do appended.
		answer = get("/test/forward.do?to=com.ec.it.modules.TargetModule.do");
		assertTrue(answer, answer.startsWith("{\"form\":{title: 'target'}"));
		answer = get("/test/forward.do?to=com.ec.it.modules.NoModule.do");
		// The message is pinned exactly, including its two spaces.
		assertTrue(answer, answer.endsWith("\"message\":\"Module  com.ec.it.modules.NoModule not found.\"}"));
	}

	/** The rows named so. The runner commits after writing its answer, so a commit may lag a moment
	 * behind it. */
	private static int count(String name, int expected) throws Exception {
		// Starts at -1 so the loop runs at least once.
		int count = -1;
		// A rolled-back row reads 0 even before any commit could land, so waiting first gives a
		// wrongly committed row time to show up.
		if (expected == 0)
			Thread.sleep(300);
		for (int i = 0; i < 50 && count != expected; i++) {
			if (i > 0)
				Thread.sleep(100);
			String answer = get("/test/tx.do?_field=count&_event=click&name=" + name);
			// Keeps the digits after "count": so {"count":1} gives 1.
			count = Integer.parseInt(answer.replaceAll(".*\"count\":(\\d+).*", "$1"));
		}
		return count;
	}

	private static int errors() throws Exception {
		return (Integer) ManagementFactory.getPlatformMBeanServer().getAttribute(new ObjectName("ec:WebApp=ec,type=Module"), "ErrorRequestCount");
	}

	@Test
	public void anUnknownPathGivesTheErrorResponseAndTheListenersSeeIt() throws Exception {
		// The count is compared with its value before the request, because other tests in the
		// class also add errors.
		int before = errors();
		assertEquals("{\"success\":false,\"title\":\"System Error\",\"message\":\"Module  /nosuch not found.\"}", get("/nosuch.do"));
		assertEquals(before + 1, errors());
	}

	@Test
	public void aBizExceptionCommitsAndShowsItsBundleMessage() throws Exception {
		String answer = get("/test/tx.do?_field=biz&_event=click&name=b1");
		// A BizException answers with the title "Error" and the bundle message filled with the
		// name, and the row written before it is kept.
		assertEquals("{\"success\":false,\"title\":\"Error\",\"message\":\"Hello, b1!\"}", answer);
		assertEquals(1, count("b1", 1));
	}

	@Test
	public void aRollbackableBizExceptionRollsBack() throws Exception {
		String answer = get("/test/tx.do?_field=rollback&_event=click&name=r1");
		assertEquals("{\"success\":false,\"title\":\"Error\",\"message\":\"Hello, r1!\"}", answer);
		assertEquals(0, count("r1", 0));
	}

	@Test
	public void aMultiBizExceptionRollsBackOnlyWithARollbackableOne() throws Exception {
		String answer = get("/test/tx.do?_field=multi&_event=click&name=m1");
		// Each message of a MultiBizException is followed by "<br>"; with only plain ones the row
		// is kept.
		assertEquals("{\"success\":false,\"title\":\"Error\",\"message\":\"Hello, m1!<br>\"}", answer);
		assertEquals(1, count("m1", 1));
		// With rollback=1 the exception also holds a RollbackableBizException, so the row is
		// rolled back.
		answer = get("/test/tx.do?_field=multi&_event=click&name=m2&rollback=1");
		assertTrue(answer, answer.contains("\"message\":\"Hello, m2!<br>Hello, again!<br>\""));
		assertEquals(0, count("m2", 0));
	}

	@Test
	public void anyOtherExceptionRollsBack() throws Exception {
		String answer = get("/test/tx.do?_field=fail&_event=click&name=f1");
		// Any other exception answers "System Error" with the exception's own message.
		assertEquals("{\"success\":false,\"title\":\"System Error\",\"message\":\"broken f1\"}", answer);
		assertEquals(0, count("f1", 0));
	}

	@Test
	public void aSaveMethodRunsInItsTransaction() throws Exception {
		get("/test/tx.do?_field=save&_event=click&name=s1");
		assertEquals(1, count("s1", 1));
		assertEquals("{\"success\":false,\"title\":\"System Error\",\"message\":\"broken\"}", get("/test/tx.do?_field=saveBroken&_event=click&name=s2"));
		assertEquals(0, count("s2", 0));
	}

	@Test
	public void aTipMessageIsInTheUsersLanguage() throws Exception {
		// Accept-Language de picks the German bundle text.
		String answer = getIn("de", "/test/tx.do?_field=tip&_event=click&name=t1");
		assertTrue(answer, answer.contains("{\"message\":\"Hallo, t1!\""));
	}

	@Test
	public void aModuleWithAnHtmlDefinitionAnswersItsHtml() throws Exception {
		assertEquals("<p>Hi Ann</p>\n", get("/test/html.do?who=Ann"));
	}

	@Test
	public void aCustomFormReplacesThePage() throws Exception {
		// form=plain selects a registered custom form as is; with template, who is filled into the
		// title.
		assertTrue(get("/test/page.do?form=plain").startsWith("{\"form\":{title: 'plain form'},"));
		assertTrue(get("/test/page.do?form=template&who=Ann").startsWith("{\"form\":{title: 'Ann'},"));
	}

	@Test
	public void developModeReloadsTheDefinition() throws Exception {
		// The file lies in target/test-classes, which the app reads uncached as WEB-INF/classes.
		File js = new File("target/test-classes/com/ec/it/modules/PageModule.js");
		byte[] old = Files.readAllBytes(js.toPath());
		try {
			assertTrue(get("/test/page.do").startsWith("{\"form\":{title: 'page'}"));
			Files.write(js.toPath(), "var form = {title: 'changed'};".getBytes("UTF-8"));
			// Without develop mode the definition already loaded is still used.
			assertTrue(get("/test/page.do").startsWith("{\"form\":{title: 'page'}"));
			System.setProperty("ec.app.developeMode", "true");
			assertTrue(get("/test/page.do").startsWith("{\"form\":{title: 'changed'}"));
		} finally {
			// Clearing the property and restoring the file keep the change from reaching other
			// tests.
			System.clearProperty("ec.app.developeMode");
			Files.write(js.toPath(), old);
		}
	}
}
