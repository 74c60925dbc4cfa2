/*
 * A checked exception that carries a message and the cause of the failed open.
 */
package com.galvovel.izurvive.exception;

/**
 * A downloaded map file could not be opened as a map database.
 */
public class MapCorruptException extends Exception {

    public MapCorruptException(String message, Throwable cause) {
        super(message, cause);
    }
}
