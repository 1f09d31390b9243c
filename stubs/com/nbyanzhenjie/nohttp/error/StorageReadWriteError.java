/*
 * Stand-in for NoHttp's StorageReadWriteError, which cannot be had here:
 * the folder or file could not be created, written, deleted or renamed.
 */
package com.nbyanzhenjie.nohttp.error;

public class StorageReadWriteError extends Exception {

    public StorageReadWriteError(String message) {
        super(message);
    }
}
