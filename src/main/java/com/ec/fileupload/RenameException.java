/*
 * Checked exception holding the file name whose rename failed, for the error reply.
 */
package com.ec.fileupload;

public class RenameException extends Exception {
    private String file;

    private static final long serialVersionUID = 1L;

    public RenameException(String file) {
        this.file = file;
    }

    public String getFile() {
        return file;
    }
}
