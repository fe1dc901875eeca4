/*
 * Checked exception that carries an optional message and adds no state of its own.
 */
package com.obnera.bdp.query.exception;

public class HandleException extends Exception {

    private static final long serialVersionUID = -4336091429270665723L;

    public HandleException() {
        super();
    }

    public HandleException(String message) {
        super(message);
    }
}
