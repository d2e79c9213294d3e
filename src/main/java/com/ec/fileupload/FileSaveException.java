/*
 * Checked exception that names a file FileManager failed to save, either to the upload directory
 * or to the files table.
 */
package com.ec.fileupload;

public class FileSaveException extends Exception {

    private String filename;

    private static final long serialVersionUID = 1L;

    public FileSaveException(String filename) {
        this.filename = filename;
    }

    /**
     * Can be null when saveDBFile was given only a file id.
     */
    public String getFilename() {
        return this.filename;
    }
}
