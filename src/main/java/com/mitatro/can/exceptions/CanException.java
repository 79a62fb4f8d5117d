/*
 * Checked exception that carries a text, a cause, or both.
 */
package com.mitatro.can.exceptions;

public class CanException extends Exception {
	private static final long serialVersionUID = 1L;

	public CanException(String s) {
		super(s);
	}

	public CanException(Throwable cause) {
		super(cause);
	}

	public CanException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Passing false for writableStackTrace skips stack capture, and false for enableSuppression
	 * makes addSuppressed calls have no effect.
	 */
	public CanException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
