/*
 * Checked exception that carries an optional message and adds no further state of its own.
 */
package com.obnera.bdp.query.exception;

public class ValidateException extends Exception {

    private static final long serialVersionUID = -8094773004943811153L;

    public ValidateException() {
        super();
    }

    public ValidateException(String message) {
        super(message);
    }
}
