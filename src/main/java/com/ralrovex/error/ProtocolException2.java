package com.ralrovex.error;

/**
 * Checked exception for protocol errors, with or without a detail message.
 */
public class ProtocolException2 extends Exception {

	public ProtocolException2() {
	}
	
	public ProtocolException2(String message) {
		super(message);
	}

}
