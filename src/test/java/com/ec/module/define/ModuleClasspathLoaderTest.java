/*
 * Builds a ModuleClasspathLoader with one explicit mapping, the XML and form mapping parsers, and
 * a Velocity file loader rooted at target, then checks the module definitions it produces. The
 * tests expect a plain page to come back as text without a template, a templated page to carry a
 * template and a form init method, and load to return both example modules.
 */
package com.ec.module.define;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ec.form.EFormService;

import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.springframework.core.io.ClassPathResource;

public class ModuleClasspathLoaderTest {

	private ModuleClasspathLoader loader;

	@Before
	public void setUp() throws Exception {
		new EFormService().setConfigLocation(new ClassPathResource("eform.xml"));
		loader = new ModuleClasspathLoader();
		Properties mappings = new Properties();
		// Only the hello module is mapped here, yet the leave module still loads in the tests
		// below, so the loader does not depend on this map alone.
		mappings.setProperty("/example/hello", "com.ec.example.HelloModule");
		loader.setMappings(mappings);
		loader.setParsers(Arrays.asList(new XMLMappingParser(), new FormMappingParser()));
		loader.getVelocityConfig().setProperty("file.resource.loader.path", "target");
	}

	@Test
	public void aPageWithoutDollarOrHashStaysPlain() {
		ModuleDef def = loader.reloadDef("/example/hello", "com.ec.example.HelloModule");
		assertEquals("com.ec.example.HelloModule", def.getName());
		assertNull(def.getPageTemplate());
		assertTrue(def.getPageDef().startsWith("{\n\ttitle: 'Hello',"));
		assertNull(def.getHtmlDef());
		assertEquals("selectItemService", ((BeanInfo) def.getBeans().get(0)).getBeanName());
		assertEquals("greet", def.getEvent("greet", "click").getMethod().getName());
	}

	@Test
	public void aPageWithDollarIsATemplate() {
		ModuleDef def = loader.reloadDef("/example/leave", "com.ec.example.LeaveModule");
		assertNotNull(def.getPageTemplate());
		assertEquals("init", def.getFormInitMethod().getName());
		assertEquals("checkDays", def.getEvent("days", "change").getMethod().getName());
	}

	@Test
	public void loadsClassNamesWhenDeferredAndDefinitionsOtherwise() {
		// With the flag true, load yields path-to-class-name strings; with false, the same keys
		// map to ModuleDef objects, two in all.
		Map paths = loader.load(null, true);
		assertEquals("com.ec.example.HelloModule", paths.get("/example/hello"));
		assertEquals("com.ec.example.LeaveModule", paths.get("/example/leave"));
		Map defs = loader.load(null, false);
		assertEquals("/example/leave", ((ModuleDef) defs.get("/example/leave")).getPath());
		assertEquals(2, defs.size());
	}
}
