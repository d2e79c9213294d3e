/*
 * Exercises the upload servlet at /fileupload, whose cmd parameter selects the action, against the
 * folder WEB-INF/fileupload on disk and against the database. The two disk tests put their files
 * under a folder named with System.nanoTime(), so they don't meet each other or files left from
 * earlier runs, and the folder is emptied after the class. The database test uses fixed groups and
 * the ids 1 and 2, so it only holds if its first uploads are the first rows in the table. Every
 * error case pins the exact JSON the servlet writes.
 */
package com.ec.it;

import static com.ec.it.EmbeddedApp.enc;
import static com.ec.it.EmbeddedApp.get;
import static com.ec.it.EmbeddedApp.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;

/** FileUploadServlet: files in the upload folder and in the files table. */
public class FileUploadIT {

	/**
	 * The exact success body, including its trailing newline.
	 */
	private static final String OK = "{\"success\":true}\n";

	/**
	 * The servlet's disk root; tests check what it did by looking at this folder directly.
	 */
	private static final File FOLDER = new File(EmbeddedApp.WEBAPP, "WEB-INF/fileupload");

	@ClassRule
	public static final EmbeddedApp APP = new EmbeddedApp();

	/** target/ec is what cargo:run deploys, so the folders made here go. */
	@AfterClass
	public static void emptyTheUploadFolder() throws Exception {
		// Removes everything below the folder but keeps the folder itself.
		FileUtils.cleanDirectory(FOLDER);
	}

	@Test
	public void filesOnDisk() throws Exception {
		String group = "disk" + System.nanoTime();
		// The client path "C:\docs\a.txt" is listed as "a.txt", so only the last segment of the
		// name is kept.
		assertEquals(OK, upload("/fileupload", new String[] { "cmd", "upload", "path", group }, "C:\\docs\\a.txt", "first".getBytes()));
		assertEquals(OK, upload("/fileupload", new String[] { "cmd", "upload", "path", group }, "b.txt", "second".getBytes()));
		String list = get("/fileupload?cmd=get&path=" + group);
		// Beside the name, the listing gives shortName and an iconCls taken from the extension.
		assertTrue(list, list.contains("\"text\":\"a.txt\"") && list.contains("\"text\":\"b.txt\",\"shortName\":\"b.txt\",\"iconCls\":\"file-txt\""));
		assertEquals("first", get("/fileupload?cmd=download&path=" + group + "/a.txt"));

		// newdir takes its folder in the parameter dir, not path.
		assertEquals(OK, get("/fileupload?cmd=newdir&dir=" + group + "/sub"));
		assertTrue(new File(FOLDER, group + "/sub").isDirectory());
		assertEquals(OK, get("/fileupload?cmd=rename&oldname=" + group + "/b.txt&newname=" + group + "/c.txt"));
		assertEquals("second", get("/fileupload?cmd=download&path=" + group + "/c.txt"));
		assertEquals(OK, get("/fileupload?cmd=delete&file=" + group + "/c.txt"));
		assertFalse(new File(FOLDER, group + "/c.txt").exists());
	}

	@Test
	public void theServletReportsTheFileErrors() throws Exception {
		String group = "errors" + System.nanoTime();
		// Its answer is not checked: it only prepares group/sub/a.txt for the cases below.
		upload("/fileupload", new String[] { "cmd", "upload", "path", group + "/sub" }, "a.txt", "x".getBytes());
		assertEquals("{\"success\":false,\"error\":\"Path " + group + "/missing not exist.\"}\n", get("/fileupload?cmd=get&path=" + group + "/missing"));
		// For a missing path, the answer is the listing of the URL in blank, here the group
		// folder, which contains sub; enc keeps that URL's ? and & out of the outer query.
		String forwarded = get("/fileupload?cmd=get&path=" + group + "/missing&blank=" + enc("/fileupload?cmd=get&path=" + group));
		assertTrue(forwarded, forwarded.contains("\"text\":\"sub\""));
		// get on a file rather than a folder fails.
		assertEquals("{\"success\":false,\"error\":\"Path " + group + "/sub/a.txt not direction.\"}\n", get("/fileupload?cmd=get&path=" + group + "/sub/a.txt"));
		// newdir on a folder that already exists fails; the message is checked exactly as the
		// servlet writes it.
		assertEquals("{\"success\":false,\"error\":\"Direction " + group + "/sub not exist.\"}\n", get("/fileupload?cmd=newdir&dir=" + group + "/sub"));
		// Deleting a folder that still has contents fails.
		assertEquals("{\"success\":false,\"error\":\"Delete file " + group + " error.\"}\n", get("/fileupload?cmd=delete&file=" + group));
		// A path that climbs out of the upload folder is refused with a save error.
		assertEquals("{\"success\":false,\"error\":\"File save error.\"}\n", upload("/fileupload", new String[] { "cmd", "upload", "path", "../.." }, "x.txt", "x".getBytes()));
		// A download that would leave the folder gives an empty body.
		assertEquals("", get("/fileupload?cmd=download&path=../web.xml"));
	}

	@Test
	public void filesInTheDatabase() throws Exception {
		assertEquals("{\"success\":true}\n", upload("/fileupload", new String[] { "cmd", "uploaddb", "path", "g1" }, "a.txt", "db first".getBytes()));
		upload("/fileupload", new String[] { "cmd", "uploaddb", "path", "g1" }, "b.txt", "db second".getBytes());
		upload("/fileupload", new String[] { "cmd", "uploaddb", "path", "g1" }, "b.txt", "db third".getBytes());
		String list = get("/fileupload?cmd=getdb&path=g1");
		// Saving b.txt a second time in the same group replaces it rather than adding a row: 2
		// occurrences of "text" split the list into 3 pieces, minus 1 gives 2.
		assertEquals(list, 2, list.split("\"text\"").length - 1);
		// The download by path gives the content of the last save.
		assertEquals("db third", get("/fileupload?cmd=downloaddb&path=g1/b.txt"));
		// id 1 is the first row saved, a.txt.
		assertEquals("db first", get("/fileupload?cmd=downloaddb&id=1"));
		assertEquals(OK, get("/fileupload?cmd=deletedb&file=g1/a.txt"));
		list = get("/fileupload?cmd=getdb&path=g1");
		assertFalse(list, list.contains("a.txt"));
		// After this the group is empty, so id 2 was the remaining b.txt row.
		assertEquals(OK, get("/fileupload?cmd=deletedb&id=2"));
		assertEquals("[]\n", get("/fileupload?cmd=getdb&path=g1"));

		// the raw body of a request with t, saved by a path without a folder into the default group
		assertEquals(OK, upload("/fileupload?t=1&cmd=uploaddb&path=solo", new String[0], "a.txt", "raw body".getBytes()));
		// contains, not equals: with t the whole request body is stored, so the multipart
		// boundaries come back too.
		assertTrue(get("/fileupload?cmd=downloaddb&path=solo").contains("raw body"));
		// No files ending in .file are left in target/ec after a database save.
		assertEquals(0, EmbeddedApp.WEBAPP.list((dir, name) -> name.endsWith(".file")).length);
		// a name longer than the column fails
		char[] longName = new char[300];
		Arrays.fill(longName, 'n');
		assertEquals("{\"success\":false,\"error\":\"File save error.\"}\n", upload("/fileupload", new String[] { "cmd", "uploaddb", "path", "g2" }, new String(longName), "x".getBytes()));
		// new files saved at the same time get ids of their own
		Thread[] threads = new Thread[8];
		for (int i = 0; i < threads.length; i++) {
			final String name = "c" + i + ".txt";
			threads[i] = new Thread(() -> {
				try {
					upload("/fileupload", new String[] { "cmd", "uploaddb", "path", "g3" }, name, name.getBytes());
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			threads[i].start();
		}
		for (Thread thread : threads)
			thread.join();
		list = get("/fileupload?cmd=getdb&path=g3");
		assertEquals(list, threads.length, list.split("\"text\"").length - 1);
	}
}
