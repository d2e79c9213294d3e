/*
 * Checked exception holding a path; handle forwards to the blank page or reports the path as
 * missing.
 */
package com.ec.fileupload;

public class PathNotExistException extends Exception {
    private String path;

    private static final long serialVersionUID = -5197960018359895751L;

    public PathNotExistException(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
