/*
 * Unchecked exception built only through the static unexpected factory, which passes its message
 * straight through.
 */
package com.el.core;

/**
 * Unchecked; thrown where a developer misused the library.
 */
public class DevError extends RuntimeException {

    private DevError(String message) {
        super(message);
    }

    public static DevError unexpected(String message) {
        return new DevError(message);
    }

}
