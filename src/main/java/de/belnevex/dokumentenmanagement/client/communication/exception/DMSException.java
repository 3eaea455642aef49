/*
 * Checked base exception that the authorisation, checksum and transfer error types extend; it can
 * be created with or without a reason.
 */
package de.belnevex.dokumentenmanagement.client.communication.exception;

public class DMSException extends Exception {

    private static final long serialVersionUID = 1L;

    public DMSException() {
        super();
    }

    public DMSException(String reason) {
        super(reason);
    }

}
