/*
 * Checked exception that carries an optional message and adds no state of its own.
 */
package com.obnera.bdp.query.exception;

public class CallException extends Exception {

    private static final long serialVersionUID = 8428120702926142146L;

    public CallException() {
        super();  
    }  

    public CallException(String message) {  
        super(message);  
    }
}
