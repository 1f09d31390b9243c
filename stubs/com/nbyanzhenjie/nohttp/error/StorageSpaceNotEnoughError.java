/*
 * Stand-in for NoHttp's StorageSpaceNotEnoughError, which cannot be had here:
 * the folder has less free space than the file's announced length.
 */
package com.nbyanzhenjie.nohttp.error;

public class StorageSpaceNotEnoughError extends Exception {

    public StorageSpaceNotEnoughError(String message) {
        super(message);
    }
}
