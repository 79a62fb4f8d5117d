/*
 * A checked exception that carries only a message text.
 */
package com.mitatro.can.exceptions;

public class ProtocolException extends Exception {
	private static final long serialVersionUID = 1L;

	public ProtocolException(String s) {
		super(s);
	}

}
