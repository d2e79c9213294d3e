/*
 * Checked exception that holds the group name FileManager.newDir was asked to create when that
 * directory already exists.
 */
package com.ec.fileupload;

public class DirExistException extends Exception {

    private String dir;

    public DirExistException(String dir) {
        this.dir = dir;
    }

    public String getDir() {
        return this.dir;
    }

    private static final long serialVersionUID = 4459331748456988228L;

}
