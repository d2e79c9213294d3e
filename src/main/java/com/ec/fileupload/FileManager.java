package com.ec.fileupload;

import com.ec.api.WebApp;
import com.ec.api.WebAppListener;
import com.ec.api.exception.SysException;
import com.ec.util.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.orm.hibernate3.HibernateTemplate;

/**
 * FileManager is a class with a set of APIs for reading and writing files in the
 * fibers configured file directory.
 * </p>
 */
public class FileManager implements WebAppListener {

    /**
     * Key under which this manager is looked up as a shared instance.
     */
    public final static String INSTANCE = "_fileManager";

    private final static String PATH_CONFIG = "ec.fileupload.path";

    private final static String DEFAULT_PATH = "fileupload";

    private String path;

    private HibernateTemplate template;

    public String getPath() {
        return path;
    }

    /**
     * Sets the path of the file directory. This path can be configured by the
     * fibers configuration item named "ec.fileupload.path".
     * 
     * @param path
     *            The upload path.
     */
    public void setPath(String path) {
        // A null path is ignored, so the previous base stays in effect.
        if (path == null) {
            return;
        }
        this.path = path;
    }

    /**
     * Saves the file to the fileupload directory from the specified FileItem.
     * </p>
     * 
     * If the file group does not exist, this function will create the file
     * directory and the file.
     * </p>
     * 
     * @param filedir
     *            The file group of the directory.
     *            </p>
     * @param fileItem
     *            The FileItem of the file.
     * @exception FileSaveException
     *                Throws FileSaveException if any problem creating the file.
     */
    public void save(String filedir, FileItem fileItem) throws FileSaveException {
        // The directory is checked before Utils.checkDir runs, so that call never gets a path that
        // resolves outside the base.
        String filePath = getFullPath(filedir);
        if (!isWithinBase(new File(filePath)))
            throw new FileSaveException(fileItem.getName());
        Utils.checkDir(filePath, true);
        String fileName = Utils.getShortName(fileItem.getName());
        File file = new File(filePath, fileName);
        // Checked again on the final file, because the file name comes from the upload itself.
        if (!isWithinBase(file))
            throw new FileSaveException(fileItem.getName());
        try {
            fileItem.write(file);
        } catch (Exception e) {
            e.printStackTrace();
            throw new FileSaveException(fileItem.getName());
        }
    }

    /**
     * Returns a list of files from a file group.
     * 
     * @param groupName
     *            The file group of the directory.
     * @return A list of File objects.
     * @exception PathNotExistException
     *                Throws PathNotExistException if the group name is not
     *                exist.
     * @exception PathNotDirException
     *                Throws PathNotDirException if the group name is not a
     *                directory.
     */
    public File[] get(String groupName) throws PathNotExistException, PathNotDirException {
        // A name that resolves outside the base is reported as not existing, the same as a missing
        // directory.
        File dir = new File(getFullPath(groupName));
        if (!isWithinBase(dir) || !dir.exists())
            throw new PathNotExistException(groupName);
        if (!dir.isDirectory())
            throw new PathNotDirException(groupName);
        return dir.listFiles();
    }

    /**
     * Plain concatenation with no normalisation, e.g. base "fileupload" and group "docs" give
     * "fileupload/docs" on Unix. Any ".." is kept here, so callers must check the result with
     * isWithinBase.
     */
    private String getFullPath(String groupName) {
        return getPath() + File.separatorChar + groupName;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The separator is added to
     * the prefix so that base "/x/up" does not accept "/x/upload2". The base itself counts as
     * inside. An IOException yields false, so callers reject the path.
     */
    private boolean isWithinBase(File f) {
        try {
            String base = new File(getPath()).getCanonicalPath();
            String target = f.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Renames a file.
     * </p>
     * 
     * @param file
     *            The file name that will be rename.
     *            </p>
     * @param newFile
     *            The new file name.
     * @exception PathNotExistException
     *                Throws PathNotExistException if the file name is not exist.
     * @exception RenameException
     *                Throws RenameException if the file could not be renamed.
     */
    public void rename(String file, String newFile) throws PathNotExistException, RenameException {
        File f = new File(getFullPath(file));
        if (!isWithinBase(f) || !f.exists())
            throw new PathNotExistException(file);
        File newF = new File(getFullPath(newFile));
        if (!isWithinBase(newF))
            throw new RenameException(file);
        // The result of renameTo is not used. Success means the target exists and the source is
        // gone, so a failed rename onto an existing target still throws.
        f.renameTo(newF);
        if (newF.exists() && !f.exists())
            return;
        else
            throw new RenameException(file);
    }

    /**
     * Deletes a file or an empty file directory.
     * 
     * @param file
     *            The file name or file group to be deleted.
     * @exception PathNotExistException
     *                Throws PathNotExistException if the file name is not exist.
     * @exception DeleteFileException
     *                Throws DeleteFileException if the file could not be
     *                deleted.
     */
    public void delete(String file) throws PathNotExistException, DeleteFileException {
        File f = new File(getFullPath(file));
        if (!isWithinBase(f) || !f.exists())
            throw new PathNotExistException(file);
        // File.delete removes only files and empty directories. A non-empty directory stays and
        // leads to DeleteFileException.
        f.delete();
        if (f.exists())
            throw new DeleteFileException(file);
    }

    /**
     * Makes a file directory with the specified group name.
     * </p>
     * 
     * This function can also be used to makes a series of files and directories
     * according the hierarchical directory structure. If there is already a
     * directory with that name, this function fails with an exception.
     * 
     * @param groupName
     *            The file group of the directory.
     * @exception DirExistException
     *                Throws DirExistException if the group directory already
     *                exist.
     * @exception NewDirException
     *                Throws NewDirException if any problem creating the
     *                directory.
     */
    public void newDir(String groupName) throws DirExistException, NewDirException {
        String path = getFullPath(groupName);
        File dir = new File(path);
        if (!isWithinBase(dir))
            throw new NewDirException(groupName);
        // A plain file with the same name also gives DirExistException.
        if (dir.exists())
            throw new DirExistException(groupName);
        else {
            Utils.mkDir(path);
            if (!dir.exists())
                throw new NewDirException(groupName);
        }
    }

    /**
     * Returns a File object of the specified pathname.
     * </p>
     * 
     * @param pathname
     *            The pathname of the file, usually is
     *            groupName+File.seperator+filename like 'group/filename.jsp'.
     * @return The file specified byt the pathname.
     * @exception PathNotExistException
     *                Throws PathNotExistException if the pathname is not exist.
     */
    public File getFile(String pathname) throws PathNotExistException {
        File f = new File(getFullPath(pathname));
        if (!isWithinBase(f) || !f.exists())
            throw new PathNotExistException(pathname);
        return f;
    }

    /**
     * {@inheritDoc}
     */
    public void destroyed(WebApp webApp) {
    }

    /**
     * {@inheritDoc}
     */
    public void init(WebApp webApp) {
        // A configured path is resolved through the WebApp, and a null result stops startup.
        // Without configuration, the relative "fileupload" resolves against the working directory.
        this.path = webApp.getConfig(PATH_CONFIG);
        if (this.path != null) {
            File file = webApp.getFile(this.path, true);
            if (file == null) {
                throw new SysException("File upload path " + this.path + " open error.");
            }
            this.path = file.getPath();
        } else {
            this.path = DEFAULT_PATH;
        }
        Utils.checkDir(this.path, true);
    }

    public HibernateTemplate getTemplate() {
        return template;
    }

    public void setTemplate(HibernateTemplate template) {
        this.template = template;
    }

    /**
     * When id is given it takes precedence and group and name are ignored. It must parse as an
     * int, otherwise the NumberFormatException is rethrown wrapped in HibernateException. Deleting
     * zero rows is not an error.
     */
    public void deleteDBFile(final String filegroup, final String filename, final String id)
            throws PathNotExistException, PathNotDirException {
        HibernateCallback callback = new HibernateCallback() {
            public Object doInHibernate(Session sess) throws HibernateException, SQLException {
                PreparedStatement stmt = null;
                try {
                    String group = null;
                    // A null group means "default". The same rule applies in every DB method here.
                    if (filegroup == null)
                        group = "default";
                    else
                        group = filegroup;
                    Connection dbcon = sess.connection();
                    if (id == null) {
                        stmt = dbcon.prepareStatement("delete from files where filegroup=? and filename=?");
                        stmt.setString(1, group);
                        stmt.setString(2, filename);
                        stmt.executeUpdate();
                    } else {
                        stmt = dbcon.prepareStatement("delete from files where fileid=?");
                        stmt.setInt(1, Integer.parseInt(id));
                        stmt.executeUpdate();
                    }
                    return null;
                } catch (Exception e) {
                    throw new HibernateException(e);
                } finally {
                    if (stmt != null)
                        stmt.close();
                }
            }
        };

        template.execute(callback);

    }

    /**
     * Each list entry is a map with "filename" and "fileid", both as strings, in filename order. A
     * group with no rows gives an empty list.
     */
    public List listDBFiles(final String filegroup) throws PathNotExistException, PathNotDirException {
        final List retList = new ArrayList();
        HibernateCallback callback = new HibernateCallback() {
            public Object doInHibernate(Session sess) throws HibernateException, SQLException {
                PreparedStatement stmt = null;
                try {
                    String group = null;
                    if (filegroup == null)
                        group = "default";
                    else
                        group = filegroup;
                    Connection dbcon = sess.connection();
                    stmt = dbcon.prepareStatement(
                            "select filegroup, filename, fileid from files where filegroup=? order by filename");
                    stmt.setString(1, group);
                    ResultSet rs = stmt.executeQuery();
                    while (rs.next()) {
                        Map record = new HashMap();
                        record.put("filename", rs.getString(2));
                        record.put("fileid", rs.getString(3));
                        retList.add(record);
                    }
                    rs.close();
                    return null;
                } catch (Exception e) {
                    throw new HibernateException(e);
                } finally {
                    // closing the statement closes its result set as well
                    if (stmt != null)
                        stmt.close();
                }
            }
        };

        template.execute(callback);

        return retList;
    }

    public String getDBFile(final String agent, final String filegroup, final String filename, final String fid,
            final HttpServletResponse response) throws HibernateException {
        HibernateCallback callback = new HibernateCallback() {
            public Object doInHibernate(Session sess) throws HibernateException, SQLException {
                String retName = null;
                Connection dbcon = sess.connection();
                PreparedStatement stmt = null;
                ResultSet rs = null;
                try {
                    String group = null;
                    if (filegroup == null)
                        group = "default";
                    else
                        group = filegroup;
                    if (fid == null) {
                        // With no id, no name and no group there is nothing to look up. The
                        // response is left untouched and null is returned.
                        if (filename == null && filegroup == null)
                            return null;
                        String sql = "select filecontent, filename from files where ";
                        // the group parameter is always bound, falling back to "default"
                        sql = sql + " filegroup=? ";
                        // A null or blank name matches every file in the group, and the first row
                        // returned is sent. This condition must stay equal to the one below, or
                        // parameter 2 is bound without a placeholder.
                        if (!(filename == null || filename.trim().equals(""))) {
                            sql = sql + " and filename = ?";
                        }
                        stmt = dbcon.prepareStatement(sql);
                        stmt.setString(1, group);

                        if (filename != null && !filename.trim().equals("")) {
                            stmt.setString(2, filename);
                        }
                        rs = stmt.executeQuery();
                    } else {
                        stmt = dbcon.prepareStatement("select filecontent, filename from files where fileid=?");
                        stmt.setInt(1, Integer.parseInt(fid));
                        rs = stmt.executeQuery();
                    }
                    if (rs.next()) {
                        response.setContentType("application/x-download");

                        retName = rs.getString(2);
                        // MSIE is tested first because its user-agent string also contains
                        // "Mozilla". For Mozilla, the UTF-8 bytes are re-read as ISO-8859-1 so
                        // that the header carries the raw UTF-8 bytes. Other agents get the stored
                        // name unchanged.
                        if (agent != null && -1 != agent.indexOf("MSIE"))
                            retName = URLEncoder.encode(retName, "UTF-8");
                        else if (agent != null && -1 != agent.indexOf("Mozilla"))
                            retName = new String(retName.getBytes("UTF-8"), "ISO-8859-1");

                        // The returned value is this header name, so it may be encoded.
                        response.setHeader("Content-disposition", "attachment; filename=" + retName);
                        OutputStream fout = new BufferedOutputStream(response.getOutputStream());
                        Blob blob = rs.getBlob(1);
                        InputStream ins = blob.getBinaryStream();
                        byte[] b = new byte[1024];
                        int len = 0;
                        int allLen = 0;
                        try {
                            // Copies in 1024-byte chunks. An IOException during the copy is
                            // printed, not rethrown, and the name is still returned once the blob
                            // stream is closed.
                            while ((len = ins.read(b)) != -1) {
                                fout.write(b, 0, len);
                                allLen += len;
                            }
                            fout.flush();
                            ins.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            ins.close();
                        }
                    } else
                        throw new PathNotExistException(filegroup + "/" + filename);
                } catch (Exception e) {
                    throw new HibernateException(e);
                } finally {
                    if (rs != null)
                        rs.close();
                    if (stmt != null)
                        stmt.close();
                    if (dbcon != null)
                        dbcon.close();
                }
                return retName;

            }
        };

        return (String) template.execute(callback);
    }

    public synchronized void saveDBFile(final String filegroup, final String filename, final String fid, final InputStream fin)
            throws FileSaveException {
        // Without a name or an id, no row can be located, so nothing is written.
        if (filename == null && fid == null) {
            return;
        }
        HibernateCallback callback = new HibernateCallback() {
            public Object doInHibernate(Session sess) throws HibernateException, SQLException {
                PreparedStatement pstmt = null;
                Connection dbcon = null;

                dbcon = sess.connection();
                // Autocommit is turned off, so each branch commits explicitly after its write.
                dbcon.setAutoCommit(false);
                if (dbcon == null)
                    return false;
                Integer id = null;
                String group = null;
                if (filegroup != null)
                    group = filegroup;
                else
                    group = "default";

                // Without an id, an existing row with the same group and name is reused, so saving
                // again replaces the content instead of adding a row.
                if (fid == null) {

                    pstmt = dbcon.prepareStatement("SELECT fileid from files where filegroup = ? and filename =?");
                    pstmt.setString(1, group);
                    pstmt.setString(2, filename);

                    ResultSet res = pstmt.executeQuery();

                    if (res.next()) {
                        id = new Integer(res.getInt(1));
                    }
                    res.close();
                    pstmt.close();
                } else
                    id = new Integer(fid);

                if (id != null) {
                    // Only the content is replaced. The group and name of the row stay as they
                    // were.
                    pstmt = dbcon.prepareStatement("UPDATE files set filecontent=? where fileid=?");
                    try {

                        int len = fin.available();
                        pstmt.setBinaryStream(1, fin, len);
                        pstmt.setInt(2, id);
                        pstmt.executeUpdate();
                        pstmt.clearParameters();
                        dbcon.commit();
                        pstmt.close();
                        fin.close();

                    } catch (Exception e) {
                        e.printStackTrace();
                        pstmt.close();
                        dbcon.rollback();
                        try {
                            fin.close();
                        } catch (IOException ce) {
                        }
                        throw new HibernateException(e);
                    }
                } else {

                    ResultSet res;
                    int lid;

                    // The new id is one above the current maximum, e.g. max 41 gives 42. On an
                    // empty table max is NULL, getInt returns 0, and the id becomes 1. Saves are
                    // synchronized, so two new files never get the same id here.
                    PreparedStatement pstmtmaxid = dbcon.prepareStatement("SELECT max(fileid) from files");

                    res = pstmtmaxid.executeQuery();

                    if (res.next()) {
                        lid = res.getInt(1);
                        lid += 1;
                        id = new Integer(lid);
                    } else {
                        id = new Integer(1);
                    }
                    res.close();
                    pstmtmaxid.close();

                    pstmt = dbcon.prepareStatement(
                            "INSERT INTO files(fileid,filegroup,filename,filecontent) VALUES(?, ?, ?, ?)");
                    try {
                        int len = fin.available();
                        pstmt.setInt(1, id);
                        pstmt.setString(2, group);
                        pstmt.setString(3, filename);
                        pstmt.setBinaryStream(4, fin, len);
                        pstmt.executeUpdate();
                        dbcon.commit();
                        pstmt.clearParameters();
                        pstmt.close();
                        fin.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        pstmt.close();
                        dbcon.rollback();
                        try {
                            fin.close();
                        } catch (IOException ce) {
                        }
                        throw new HibernateException(e);
                    }

                }
                return true;
            }
        };
        try {
            template.execute(callback);
        } catch (DataAccessException e) {
            throw new FileSaveException(filename);
        }
    }

}
