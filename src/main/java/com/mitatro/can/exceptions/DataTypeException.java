/*
 * Checked exception built from a text, a cause, or both; it adds no fields or behaviour.
 */
package com.mitatro.can.exceptions;

public class DataTypeException extends Exception {
	private static final long serialVersionUID = 1L;

	public DataTypeException(String s) {
		super(s);
	}

	public DataTypeException(String s, Throwable e) {
		super(s, e);
	}

	public DataTypeException(Throwable e) {
		super(e);
	}

}
