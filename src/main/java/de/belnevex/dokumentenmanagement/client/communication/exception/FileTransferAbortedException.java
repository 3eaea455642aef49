/*
 * Checked exception, separate from DMSException, that can be created empty, with a message, or
 * with a message plus its cause for chaining.
 */
package de.belnevex.dokumentenmanagement.client.communication.exception;

public class FileTransferAbortedException extends Exception {

	private static final long serialVersionUID = 1L;

    public FileTransferAbortedException() {
        super();
    }

    public FileTransferAbortedException(String message) {
        super(message);
    }

    public FileTransferAbortedException(String message, Throwable cause) {
        super(message, cause);
    }

}
