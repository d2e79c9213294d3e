/*
 * Reads select lists through the test module /test/page, which returns both the items and the raw
 * stored list for a key. One test compares the two list types and an unknown key; the other
 * changes WEB-INF/selectList.xml and expects a new list to appear, restoring the file afterwards.
 */
package com.ec.it;

import static com.ec.it.EmbeddedApp.get;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Test;

/** SelectItemService, as the test module /test/page reads it for the key it is given. */
public class SelectItemsIT {

	@ClassRule
	public static final EmbeddedApp APP = new EmbeddedApp("test-modules.xml");

	@Test
	public void givesTheItemsOfBothTypes() throws Exception {
		String colors = get("/test/page.do?key=colors");
		assertTrue(colors, colors.contains("\"items\":[{\"id\":\"red\",\"text\":\"Red\",\"selected\":false},{\"id\":\"green\""));
		// For colors, raw is a JSON string holding the list, while for persons below it is an
		// array.
		assertTrue(colors, colors.contains("\"raw\":\"[[\\\"red\\\",\\\"Red\\\"],"));
		String persons = get("/test/page.do?key=persons");
		assertTrue(persons, persons.contains("\"items\":[{\"id\":1,\"text\":\"Alice\",\"selected\":false},{\"id\":2,\"text\":\"Bob\""));
		assertTrue(persons, persons.contains("\"raw\":[[1,\"Alice\"],[2,\"Bob\"]]"));
		String unknown = get("/test/page.do?key=nosuch");
		// An unknown key gives null items and the string "[]" as raw.
		assertTrue(unknown, unknown.contains("\"items\":null") && unknown.contains("\"raw\":\"[]\""));
	}

	@Test
	public void readsTheListAgainWhenItChanges() throws Exception {
		File file = new File(EmbeddedApp.WEBAPP, "WEB-INF/selectList.xml");
		byte[] old = Files.readAllBytes(file.toPath());
		try {
			get("/test/page.do?key=colors");
			String changed = new String(old, "UTF-8").replace("</selects>",
					"<select name=\"sizes\" description=\"Sizes\" type=\"2\">[[\"s\",\"Small\"]]</select></selects>");
			Files.write(file.toPath(), changed.getBytes("UTF-8"));
			// Setting the time 2 s ahead makes the file clearly newer than when it was loaded,
			// even where file timestamps are coarse.
			file.setLastModified(System.currentTimeMillis() + 2000);
			String sizes = get("/test/page.do?key=sizes");
			assertTrue(sizes, sizes.contains("\"items\":[{\"id\":\"s\",\"text\":\"Small\",\"selected\":false}]"));
		} finally {
			Files.write(file.toPath(), old);
		}
	}
}
