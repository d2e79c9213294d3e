/*
 * Checked exception that carries the relative name passed to FileManager.delete when that path
 * still exists after deletion.
 */
package com.ec.fileupload;

public class DeleteFileException extends Exception {

    private String filename;

    private static final long serialVersionUID = 1L;

    public DeleteFileException(String filename) {
        this.filename = filename;
    }

    public String getFile() {
        return this.filename;
    }

}
