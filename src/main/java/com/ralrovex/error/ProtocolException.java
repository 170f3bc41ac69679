/*
 * Checked, so callers must catch or declare it; it adds nothing beyond Exception's message.
 */
package com.ralrovex.error;

/**
 * Checked exception for protocol errors, with or without a detail message.
 */
public class ProtocolException extends Exception {

	public ProtocolException() {
	}
	
	public ProtocolException(String message) {
		super(message);
	}

}
