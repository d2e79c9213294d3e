/*
 * Checked exception holding the directory name whose creation failed.
 */
package com.ec.fileupload;

public class NewDirException extends Exception {
    private String dir;

    private static final long serialVersionUID = 1L;

    public NewDirException(String dir) {
        this.dir = dir;
    }

    public String getDir() {
        return dir;
    }
}
