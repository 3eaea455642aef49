/*
 * Checked DMSException subtype whose single constructor forwards the reason text to DMSException.
 */
package de.belnevex.dokumentenmanagement.client.communication.exception;

public class ChecksumException extends DMSException {

    private static final long serialVersionUID = 1L;

    public ChecksumException(String reason) {
        super(reason);
    }

}
