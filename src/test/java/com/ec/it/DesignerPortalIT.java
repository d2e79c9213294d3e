/*
 * Integration tests against an embedded app loaded from test-modules.xml. They cover the designer
 * listing module pages, reading and saving a module's page script, saving and listing forms stored
 * in the database, and the portal keeping a layout per signed-in user while anonymous saves leave
 * the default unchanged.
 */
package com.ec.it;

import static com.ec.it.EmbeddedApp.enc;
import static com.ec.it.EmbeddedApp.get;
import static com.ec.it.EmbeddedApp.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Test;

/** FormDesignServlet on /formdesign and PortalServlet on /portal. */
public class DesignerPortalIT {

	/**
	 * Exact reply text the designer returns after each successful save.
	 */
	private static final String SAVED = "{success: true, message:'\u4fdd\u5b58\u6210\u529f.'}";

	@ClassRule
	public static final EmbeddedApp APP = new EmbeddedApp("test-modules.xml");

	@Test
	public void designsTheModulePages() throws Exception {
		String files = get("/formdesign?cmd=get_files");
		// Each listed module appears as a [path, path] pair.
		assertTrue(files, files.contains("[\"/example/hello\",\"/example/hello\"]") && files.contains("[\"/example/leave\",\"/example/leave\"]"));
		assertTrue(get("/formdesign?cmd=get_content&filename=/example/hello").startsWith("var form = {\n\ttitle: 'Hello'"));

		// Saving /test/page rewrites this test resource on disk, so its bytes are kept first and
		// restored in finally.
		File js = new File("target/test-classes/com/ec/it/modules/PageModule.js");
		byte[] old = Files.readAllBytes(js.toPath());
		try {
			String page = "{title: '\u8bbe\u8ba1', width: 1+2}";
			assertEquals(SAVED, post("/formdesign", "cmd=save_changes&filename=/test/page&content=" + enc(enc(page)), null));
			assertEquals("var form = " + page, get("/formdesign?cmd=get_content&filename=/test/page"));
			// The saved content gains the "var form = " prefix and is written to disk as UTF-8.
			assertEquals("var form = " + page, new String(Files.readAllBytes(js.toPath()), "UTF-8"));
			// The new page is served at once and unparsed as the form member of the module JSON,
			// so 1+2 appears exactly as written.
			assertTrue(get("/test/page.do").startsWith("{\"form\":" + page));
		} finally {
			Files.write(js.toPath(), old);
		}
	}

	@Test
	public void designsTheFormsInTheDatabase() throws Exception {
		assertEquals(SAVED, post("/formdesign", "cmd=save_dbchanges&filename=f1&content=" + enc(enc("{a: 1+1}")), null));
		post("/formdesign", "cmd=save_dbchanges&filename=f2&content=" + enc(enc("{b: 2}")), null);
		// A second save of f1 replaces its content; the listing still shows f1 only once, ahead of
		// f2.
		post("/formdesign", "cmd=save_dbchanges&filename=f1&content=" + enc(enc("{a: '\u6539'}")), null);
		assertEquals("[[\"f1\",\"f1\"],[\"f2\",\"f2\"]]", get("/formdesign?cmd=get_dbfiles"));
		// Database content comes back prefixed "var form=" without spaces, unlike the file prefix.
		assertEquals("var form={a: '\u6539'}", get("/formdesign?cmd=get_dbcontent&filename=f1"));
		assertEquals("var form={b: 2}", get("/formdesign?cmd=get_dbcontent&filename=f2"));
	}

	@Test
	public void keepsTheLayoutOfTheSignedInUser() throws Exception {
		String portlets = "var portletDefinitions = [{id:\"news\",title:\"News\"},{id:\"tasks\",title:\"Tasks\"}];";
		String defaultLayout = "var portletConfig = {columns:[[\"news\"],[\"tasks\"]]};" + portlets;
		assertEquals(defaultLayout, get("/portal"));
		// An anonymous save is sent, but the default layout is still served afterwards.
		post("/portal", "action=save_layout&layout=" + enc("{columns:[]}"), null);
		assertEquals(defaultLayout, get("/portal"));

		// Signs in as user id 2 and keeps the session cookie for the calls that follow.
		String user = EmbeddedApp.sessionCookie("/signin?id=2");
		assertEquals(defaultLayout, get("/portal", user));
		assertEquals("{success:true}", post("/portal", "action=save_layout&layout=" + enc("{columns:[[\"tasks\"]]}"), user));
		assertEquals("var portletConfig = {columns:[[\"tasks\"]]};" + portlets, get("/portal", user));
		// The user's saved layout is not shown to anonymous requests.
		assertEquals(defaultLayout, get("/portal"));
	}
}
