/*
 * Checked exception, not a DMSException, built from a single message string.
 */
package de.belnevex.dokumentenmanagement.client.communication.exception;

public class SessionException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	public SessionException(String message) {
		super(message);
	}

}
