/*
 * Checked exception holding a path, which handle reports as not being a directory.
 */
package com.ec.fileupload;

public class PathNotDirException extends Exception {
    private String path;

    private static final long serialVersionUID = -5197960018359895751L;

    public PathNotDirException(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
