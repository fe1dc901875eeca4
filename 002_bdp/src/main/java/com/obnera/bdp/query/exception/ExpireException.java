/*
 * Checked exception that carries an optional message and adds no state of its own.
 */
package com.obnera.bdp.query.exception;

public class ExpireException extends Exception {

    private static final long serialVersionUID = 7460989825445720701L;

    public ExpireException() {
        super();
    }

    public ExpireException(String message) {
        super(message);
    }
}
