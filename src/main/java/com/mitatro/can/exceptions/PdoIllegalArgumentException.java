/*
 * Checked, unlike IllegalArgumentException, so callers must catch or declare it; takes a text, a
 * cause, or both.
 */
package com.mitatro.can.exceptions;

public class PdoIllegalArgumentException extends Exception {
	private static final long serialVersionUID = 1L;

	public PdoIllegalArgumentException(String msg) {
		super(msg);
	}

	public PdoIllegalArgumentException(Throwable e) {
		super(e);
	}

	public PdoIllegalArgumentException(String msg, Throwable e) {
		super(msg, e);
	}

}
