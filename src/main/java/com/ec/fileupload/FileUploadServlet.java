/*
 * Servlet that runs file-management commands (upload, download, list, make directory, rename,
 * delete) against a disk store or a database store, delegating each to a FileManager bean that
 * init fetches from the Spring root context. handle first builds its input: a multipart body is
 * parsed into a map of form fields plus one file item, or, when a "t" parameter is present, the
 * raw body is spooled to a temporary file instead. The "cmd" parameter then selects a private
 * handler, which writes a JSON or HTML reply through response. Exceptions thrown by FileManager
 * are turned into JSON error replies, and the temporary file is closed and deleted before handle
 * returns.
 */
package com.ec.fileupload;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import net.sf.json.util.JSONUtils;

import org.hibernate.HibernateException;
import org.springframework.orm.hibernate3.HibernateSystemException;
import org.springframework.web.context.WebApplicationContext;

public class FileUploadServlet extends HttpServlet implements Servlet {
	/**
	 * 文件管理器, 通过spring装载该bean的实例.
	 */
	private FileManager fileManager;

	/**
	 * 文件名显示长度
	 */
	private int shortNameLength = 16;

	private static final long serialVersionUID = 1L;

	/**
	 * Parameter names read through getParameter, which looks them up in the parsed form map when
	 * one exists and in the request otherwise.
	 */
	private static final String CMD = "cmd";// 文件命令
	private static final String PATH = "path";// 文件路径
	private static final String ID = "id";// 文件id
	private static final String DIR = "dir";// 新建目录名
	private static final String NEWNAME = "newname";// 新文件名
	private static final String OLDNAME = "oldname";// 旧文件名
	private static final String FILE = "file";// 文件名

	private static final String CMD_UPLOAD = "upload";// 上传文件
	private static final String CMD_UPLOAD_DB = "uploaddb";// 上传blob文件
	private static final String CMD_DOWNLOAD = "download";// 下载文件
	private static final String CMD_DOWNLOAD_DB = "downloaddb";// 下载blob文件
	private static final String CMD_GET = "get";// 列出目录下的文件列表
	private static final String CMD_GET_DB = "getdb";// 列出blob目录下的文件列表
	private static final String CMD_NEWDIR = "newdir";// 新建目录
	private static final String CMD_RENAME = "rename";// 文件更名
	private static final String CMD_DELETE = "delete";// 删除文件
	private static final String CMD_DELETE_DB = "deletedb";// 删除blob文件

	/**
	 * Servlet初始化.
	 */
	public void init(ServletConfig config) throws ServletException {
		// super.init stores the config, which later calls to getServletContext, such as the one
		// creating the temporary file, depend on.
		super.init(config);
		// Requires the Spring root context to be started before this servlet initialises.
		WebApplicationContext appContext = (WebApplicationContext) config
				.getServletContext()
				.getAttribute(
						WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);

		fileManager = (FileManager) appContext.getBean("_fileManager");
		if (fileManager == null) {
			throw new ServletException(
					"FileManager instance _fileManager not found in Web app.");
		}

		// Optional init parameter overriding the FileManager storage path; when it is absent, the
		// bean keeps its own path.
		String filePath = config.getInitParameter(UPLOAD_FILE_PATH);
		if (filePath != null) {
			fileManager.setPath(filePath);
		}

		// Optional init parameter for the getShortName cut length; a non-numeric value makes
		// Integer.parseInt throw and init fails.
		String temp = config.getInitParameter(SHORT_FILE_NAME_LENGTH);
		if (temp != null) {
			shortNameLength = Integer.parseInt(temp);
		}
	}

	/**
	 * GET方式的响应.
	 */
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// GET and POST share one path, so a command may arrive as query parameters or as form
		// fields.
		handle(request, response);
	}

	/**
	 * POST方式响应.
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		handle(request, response);
	}

	/**
	 * 对请求进行处理.
	 * 
	 * @param request
	 * @param response
	 */
	public void handle(HttpServletRequest request,
			HttpServletResponse response) {

		String agent = request.getHeader("USER-AGENT");

		// The encoding must be set before any parameter is read; getParameterMap forces the parse
		// now, so every later getParameter call decodes with GBK.
		if ("xClient".equals(agent)) {
			try {
				request.setCharacterEncoding("GBK");
				// 强制按GBK编码解析请求参数
				request.getParameterMap();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// fileItem keeps the last file part of a multipart body; map stays null unless at least
		// one form field was seen.
		FileItem fileItem = null;
		Map map = null;

		// Set only when the raw body is spooled; deleteTempFile releases both before handle
		// returns.
		InputStream fileInput = null;
		File tempFile = null;

		if (FileUpload.isMultipartContent(request)) {
			// Only whether "t" is present matters; its value is never used.
			String type = request.getParameter("t");
			if (type == null) {
				DiskFileUpload upload = new DiskFileUpload();
				List items = null;

				try {
					// Form fields of a multipart body are reachable only through the parsed items,
					// which is why they are copied into map.
					items = upload.parseRequest(request);
				} catch (FileUploadException e) {
					e.printStackTrace();
					error(response, "File upload error!");
					return;
				}

				if (items.size() > 0) {
					Iterator itr = items.iterator();
					while (itr.hasNext()) {
						FileItem item = (FileItem) itr.next();
						// 如果是普通表单属性
						if (item.isFormField()) {
							if (map == null) {
								map = new HashMap();
							}
							// A repeated field name keeps its last value.
							map.put(item.getFieldName(), item.getString());
						} else {
							// With several file parts, each one overwrites the previous, so only
							// the last is used.
							fileItem = item;
						}
					}
				}
			} else {
				FileOutputStream out = null;
				try {
					// create temporary file, deleted once the request is handled.
					tempFile = new File(this.getServletContext()
							.getRealPath(Math.random() + ".file"));
					out = new FileOutputStream(tempFile);

					// Copies at most Content-Length bytes in 1 KB chunks; an unknown length gives
					// -1, the loop never runs and the file stays empty.
					int readBytes = 0;
					int totalBytes = 0;
					int totalreadBytes = 0;
					totalBytes = request.getContentLength();
					byte bytes[] = new byte[1024];
					InputStream input = request.getInputStream();
					while (totalreadBytes < totalBytes) {
						if (input == null) {
							break;
						}
						readBytes = input.read(bytes, 0, 1024);
						// A body shorter than its declared length ends the copy at end of stream
						// instead of blocking.
						if (readBytes == -1) {
							break;
						}
						out.write(bytes, 0, readBytes);
						totalreadBytes += readBytes;
					}
					// The file is closed before it is reopened as fileInput, which savedb reads
					// when no multipart file item exists.
					out.close();
					fileInput = new FileInputStream(tempFile);
				} catch (Exception ex) {
					System.out.println("SaveTempFile error:" + ex.getMessage());
					// On failure, the partly written file is closed and removed before the JSON
					// error is sent.
					deleteTempFile(out, tempFile);
					error(response, "File upload error!");
					return;
				}
			}
		}

		String cmd = getParameter(request, map, CMD);

		// A request without a command counts as a successful no-op, but any spooled body is still
		// discarded.
		if (cmd == null) {
			deleteTempFile(fileInput, tempFile);
			ok(response);
			return;
		}

		try {
			if (cmd.equals(CMD_UPLOAD)) {
				save(getParameter(request, map, PATH), fileItem, response);
			}

			// This is a separate if, not an else-if: after "upload" the chain below still runs,
			// but none of its values match, so only save replies.
			if (cmd.equals(CMD_UPLOAD_DB)) {
				// Takes the stream and client filename from the multipart part when there is one;
				// otherwise it takes the spooled body with no name, and savedb derives the name
				// from path.
				savedb(getParameter(request, map, PATH),
						getParameter(request, map, ID),
						fileItem == null ? null : fileItem.getName(),
						fileItem == null ? fileInput : fileItem
								.getInputStream(), response);
			} else if (cmd.equals(CMD_GET)) {
				get(getParameter(request, map, PATH), response);
			} else if (cmd.equals(CMD_GET_DB)) {
				getdb(getParameter(request, map, PATH), response);
			} else if (cmd.equals(CMD_NEWDIR)) {
				newDir(getParameter(request, map, DIR), response);
			} else if (cmd.equals(CMD_DELETE)) {
				delete(getParameter(request, map, FILE), response);
			} else if (cmd.equals(CMD_DELETE_DB)) {
				deletedb(getParameter(request, map, FILE),
						getParameter(request, map, ID), response);
			} else if (cmd.equals(CMD_RENAME)) {
				rename(getParameter(request, map, OLDNAME),
						getParameter(request, map, NEWNAME), response);
			} else if (cmd.equals(CMD_DOWNLOAD)) {
				download(agent, getParameter(request, map, PATH), response);
			} else if (cmd.equals(CMD_DOWNLOAD_DB)) {
				downloaddb(agent, getParameter(request, map, PATH),
						getParameter(request, map, ID), response);
			}
		} catch (FileSaveException fs) {
			// Each FileManager exception type gets its own error text; anything else falls through
			// to the generic "System error." reply.
			fs.printStackTrace();
			error(response, "File save error.");
		} catch (PathNotExistException pe) {
			// 当path目录不存在时,转向到默认目录显示; WEB-INF, META-INF下的资源不能转向
			String blank = request.getParameter("blank");
			// Only the part before a query string is checked, upper-cased, so "/web-inf/x.jsp?a=1"
			// becomes "/WEB-INF/X.JSP" and gets the error reply; a "%" anywhere also blocks the
			// forward.
			String page = blank == null ? null : blank.split("\\?")[0].toUpperCase();
			if (blank != null && page.indexOf("WEB-INF") == -1
					&& page.indexOf("META-INF") == -1 && page.indexOf('%') == -1) {
				try {
					// The forward uses the full blank value, including its query string.
					request.getRequestDispatcher(blank).forward(request,
							response);
				} catch (ServletException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				error(response, "Path " + pe.getPath() + " not exist.");
			}
		} catch (PathNotDirException pd) {
			error(response, "Path " + pd.getPath() + " not direction.");
		} catch (DirExistException de) {
			error(response, "Direction " + de.getDir() + " not exist.");
		} catch (NewDirException de) {
			error(response, "Make new direction " + de.getDir() + " error.");
		} catch (DeleteFileException de) {
			error(response, "Delete file " + de.getFile() + " error.");
		} catch (RenameException re) {
			error(response, "Rename " + re.getFile() + " error.");
		} catch (Exception e) {
			error(response, "System error.");
			e.printStackTrace();
		} finally {
			// Runs whether the command succeeded or failed, so a spooled body is always removed.
			deleteTempFile(fileInput, tempFile);
		}
	}

	/**
	 * 关闭并删除请求带来的临时文件.
	 */
	private void deleteTempFile(Closeable stream, File tempFile) {
		// Close errors are ignored so that deletion is still attempted; the stream is closed first
		// because an open file may not be deletable on some platforms.
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (IOException e) {
		}
		if (tempFile != null) {
			tempFile.delete();
		}
	}

	/**
	 * 文件下載控制
	 * 
	 * @param filename
	 * @param response
	 */
	private void download(String agent, String filename,
			HttpServletResponse response) {
		File file = null;

		try {
			// A missing file only logs a line; the response is left empty.
			file = fileManager.getFile(filename);
		} catch (PathNotExistException e) {
			// 文件未找到，不做操作
			System.err.println("File " + filename + " not found when download.");

			return;
		}

		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			//以二进制方式打开指定文件
			response.setContentType("application/x-download");

			// The header carries only the last name component, not the requested path.
			filename = file.getName();

			// For agents containing MSIE, the name is URL-encoded as GBK, so a space becomes "+";
			// other agents get the raw name.
			if ((agent != null) && (-1 != agent.indexOf("MSIE"))) {
				filename = URLEncoder.encode(filename, "GBK");
			} else if (agent != null) {
				if (-1 != agent.indexOf("Mozilla")) {
				}
			}

			response.setHeader("Content-disposition", "attachment; filename="
					+ filename);
			bis = new BufferedInputStream(new FileInputStream(file));
			bos = new BufferedOutputStream(response.getOutputStream());
			byte[] buff = new byte[2048];
			int bytesRead;

			// Streams the file in 2 KB chunks until read returns -1; copy errors are only logged.
			while (-1 != (bytesRead = bis.read(buff, 0, buff.length))) {
				bos.write(buff, 0, bytesRead);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (bis != null) {
					bis.close();
				}

				if (bos != null) {
					bos.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * 刪除blob目錄或文件
	 * 
	 * @param path
	 * @param response
	 * @throws PathNotExistException
	 * @throws DeleteFileException
	 * @throws PathNotDirException
	 */
	private void deletedb(String path, String id, HttpServletResponse response)
			throws PathNotExistException, DeleteFileException,
			PathNotDirException {
		String filegroup = null;
		String filename = null;

		// Splits at the last slash: "docs/2/a.txt" gives group "docs/2" and name "a.txt", while
		// "/a.txt" or "a.txt" leaves the group null. A null path passes both as null.
		if (path != null) {
			int index = path.lastIndexOf("/");
			if (index > 0) {
				filegroup = path.substring(0, index);
				filename = path.substring(index + 1);
			} else {
				filename = path;
			}
		}

		fileManager.deleteDBFile(filegroup, filename, id);
		ok(response);
	}

	/**
	 * 列出blob目录下文件清单.
	 * 
	 * @param path
	 * @param response
	 */
	private void getdb(String path, HttpServletResponse response)
			throws PathNotExistException, PathNotDirException {
		// Each list element is a Map whose "filename" entry is the stored name.
		List files = fileManager.listDBFiles(path);
		StringBuffer buffer = new StringBuffer();
		buffer.append("[");
		if (files != null) {
			for (int i = 0; i < files.size(); i++) {
				Map file = (Map) files.get(i);

				String filename = (String) file.get("filename");
				String shortName = filename;
				// Longer names keep their last 12 characters behind "..", so
				// "quarterly-report.pdf" (20 chars) becomes "..y-report.pdf"; unlike getShortName,
				// this ignores shortNameLength.
				if (filename.length() > 12) {
					shortName = ".."
							+ filename.substring(filename.length() - 12);
				}

				// Database entries always become leaf nodes that are never disabled;
				// JSONUtils.quote escapes the names.
				buffer.append("{" + "\"text\"" + ":" + JSONUtils.quote(filename)
						+ "," + "\"shortName\"" + ":" + JSONUtils.quote(shortName)
						+ ",");

				buffer.append("\"iconCls\"" + ":" + "\"file-"
						+ getFileExt(filename) + "\"" + "," + "\"leaf\""
						+ ":true" + ",");

				buffer.append("\"disabled\"" + ":" + "false" + "" + "}");

				// A comma is written only between elements, keeping the array valid for zero or
				// one entries.
				if (i + 1 < files.size()) {
					buffer.append(",");
				}
			}
		}
		buffer.append("]");

		response(response, buffer.toString(), true);
	}

	/**
	 * 保存文件到Blob.
	 * 
	 * @param path
	 * @param fileInput
	 * @throws FileSaveException
	 * @throws IOException
	 */
	private void savedb(String path, String id, String name,
			InputStream fileInput, HttpServletResponse response)
			throws FileSaveException, IOException {
		// With no stream, nothing is saved and no reply is written.
		if (fileInput == null) {
			return;
		}

		String filegroup = path;
		String filename = null;
		if (name == null) {
			// Without a client filename, path carries "group/name". It is re-read from its
			// ISO-8859-1 bytes as GBK only when a slash lies past index 0, and the index is
			// recomputed because decoding can shift character positions.
			int index = path.lastIndexOf("/");

			if (index > 0) {
				try {
					path = new String(path.getBytes("iso8859-1"), "GBK");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				index = path.lastIndexOf("/");
				filegroup = path.substring(0, index);
				filename = path.substring(index + 1);
			} else {
				// A slash at index 0, or none at all, leaves the group null and the undecoded path
				// as the name.
				filegroup = null;
				filename = path;
			}
		} else {
			// Keeps only what follows the last backslash, so "C:\docs\a.txt" becomes "a.txt",
			// while filegroup stays the full path.
			int index = name.lastIndexOf("\\");

			if (index >= 0) {
				filename = name.substring(index + 1);
			} else {
				filename = name;
			}
		}

		fileManager.saveDBFile(filegroup, filename, id, fileInput);

		// Replied as text/html, like save, unlike the JSON sent by ok and error.
		response(response, "{\"success\":true}", false);
	}

	/**
	 * 下載blob文件
	 * 
	 * @param path
	 * @param response
	 * @throws PathNotExistException
	 */

	private void downloaddb(String agent, String path, String id,
			HttpServletResponse response) throws PathNotExistException {
		String filegroup = null;
		String filename = null;

		if (path != null) {
			try {
				// Unlike deletedb, the path is re-decoded from ISO-8859-1 to GBK before it is
				// split.
				path = new String(path.getBytes("iso8859-1"), "GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			int index = path.lastIndexOf("/");
			if (index > 0) {
				filegroup = path.substring(0, index);
				filename = path.substring(index + 1);
			} else {
				filename = path;
			}
		}

		try {
			// getDBFile writes the file to the response itself; Hibernate failures are reported as
			// a missing path, so handle may forward to the blank page.
			fileManager.getDBFile(agent, filegroup, filename, id, response);
		} catch (HibernateException e) {
			throw new PathNotExistException(path);
		} catch (HibernateSystemException e) {
			throw new PathNotExistException(path);
		}
	}

	/**
	 * 文件重命名
	 * 
	 * @param oldname
	 * @param newname
	 * @param response
	 */
	private void rename(String oldname, String newname,
			HttpServletResponse response) throws PathNotExistException,
			RenameException {
		// Exceptions from FileManager propagate to the catches in handle; ok is reached only on
		// success.
		fileManager.rename(oldname, newname);

		ok(response);
	}

	/**
	 * 刪除文件
	 * 
	 * @param filename
	 * @param response
	 */
	private void delete(String filename, HttpServletResponse response)
			throws PathNotExistException, DeleteFileException {
		fileManager.delete(filename);

		ok(response);
	}

	/**
	 * 新建目录.
	 * 
	 * @param dir
	 * @param response
	 */
	private void newDir(String dir, HttpServletResponse response)
			throws DirExistException, NewDirException {
		fileManager.newDir(dir);

		ok(response);
	}

	/**
	 * 取指定路径下文件列表.
	 * 
	 * @param path
	 * @param response
	 */
	private void get(String path, HttpServletResponse response)
			throws PathNotExistException, PathNotDirException {
		File files[] = fileManager.get(path);
		StringBuffer buffer = new StringBuffer();
		buffer.append("[");
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];

				buffer.append("{" + "\"text\"" + ":" + JSONUtils.quote(file.getName())
						+ "," + "\"shortName\"" + ":"
						+ JSONUtils.quote(getShortName(file.getName())) + ",");

				// Directories become non-leaf folder nodes; files get an icon class built from
				// their extension.
				if (file.isDirectory()) {
					buffer.append("\"iconCls\"" + ":" + "\"folder\""
							+ "," + "\"leaf\"" + ":false" + ",");
				} else {
					buffer.append("\"iconCls\"" + ":" + "\"file-"
							+ getFileExt(file.getName()) + "\"" + ","
							+ "\"leaf\"" + ":true" + ",");
				}

				// disabled marks entries this process cannot write.
				if (file.canWrite()) {
					buffer.append("\"disabled\"" + ":" + "false" + "" + "}");
				} else {
					buffer.append("\"disabled\"" + ":" + "true" + "" + "}");
				}

				if (i + 1 < files.length) {
					buffer.append(",");
				}
			}
		}
		buffer.append("]");

		response(response, buffer.toString(), true);
	}

	private String getShortName(String name) {

		// With the default of 16, "abcdefghijklmnop" (16 chars) becomes "abcdefghijklmno.." and a
		// 15-character name is left as is.
		if (name.length() >= shortNameLength) {
			name = name.substring(0, shortNameLength - 1) + "..";
		}

		return name;
	}

	/**
	 * 取出文件後綴
	 * 
	 * @param name
	 * @return
	 */
	private String getFileExt(String name) {
		// Text after the last dot: "archive.tar.gz" gives "gz", ".hidden" gives "hidden", and
		// "name." or "readme" gives "".
		int last = name.lastIndexOf('.');

		if (last == -1) {
			return "";
		}

		return name.substring(last + 1);
	}

	/**
	 * 保存文件.
	 * 
	 * @param path
	 * @param fileItem
	 * @throws FileSaveException
	 */
	private void save(String path, FileItem fileItem,
			HttpServletResponse response) throws FileSaveException {
		// Without a file part, nothing is saved but success is still reported.
		if (fileItem != null) {
			fileManager.save(path, fileItem);
		}

		response(response, "{\"success\":true}", false);
	}

	private static final String UPLOAD_FILE_PATH = "UPLOAD_FILE_PATH";
	private static final String SHORT_FILE_NAME_LENGTH = "SHORT_FILE_NAME_LENGTH";

	private void ok(HttpServletResponse response) {
		// ok and error always reply as JSON; error escapes its message with JSONUtils.quote.
		response(response, "{\"success\":true}", true);
	}

	private void error(HttpServletResponse response, String errorMsg) {
		response(response, "{\"success\":false,\"error\":" + JSONUtils.quote(errorMsg) + "}",
				true);
	}

	/**
	 * 输出内容到Response.
	 * 
	 * @param response
	 * @param msg
	 */
	private void response(HttpServletResponse response, String msg, boolean json) {
		PrintWriter out = null;
		try {

			// Both content types declare GBK; the writer is closed after the one line, which
			// commits the response.
			if (json == false) {
				response.setContentType("text/html; charset=GBK");
			} else {
				response.setContentType("application/json; charset=GBK");
			}

			out = response.getWriter();
			out.println(msg);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * 根据参数名取得参数值. 在某些情况下，将需要从Request取得参数，也可能是从Map中取得参数。
	 * 
	 * @param request
	 * @param map
	 * @param name
	 * @return
	 */
	private String getParameter(HttpServletRequest request, Map map, String name) {
		// map exists only when the multipart body had a form field; then query parameters are
		// ignored. A missing name yields null either way.
		if (map == null) {
			return request.getParameter(name);
		} else {
			return (String) map.get(name);
		}
	}
}
