/*
 * Checked exception that carries an optional message and adds no state of its own.
 */
package com.obnera.bdp.query.exception;

public class ClosedException extends Exception {

    private static final long serialVersionUID = -366832819621480373L;

    public ClosedException() {
        super();
    }

    public ClosedException(String message) {
        super(message);
    }
}
