/*
 * Checked exception with text-only, text-plus-cause and cause-only constructors, adding nothing
 * beyond Exception.
 */
package com.mitatro.can.exceptions;

public class DriverException extends Exception {
	private static final long serialVersionUID = 1L;

	public DriverException(String s) {
		super(s);
	}

	public DriverException(String s, Throwable e) {
		super(s, e);
	}

	public DriverException(Throwable e) {
		super(e);
	}

}
