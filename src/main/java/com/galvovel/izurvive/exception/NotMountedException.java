/*
 * A checked exception with a fixed message, so code can raise it without arguments.
 */
package com.galvovel.izurvive.exception;

/**
 * The external storage that holds the map files is not mounted (or not readable/writable as
 * needed).
 */
public class NotMountedException extends Exception {

    public NotMountedException() {
        super("External storage is not mounted");
    }
}
