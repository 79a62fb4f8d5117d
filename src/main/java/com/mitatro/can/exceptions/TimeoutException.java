package com.mitatro.can.exceptions;

/**
 * This {@linkplain Exception} will be called when a sending of a {@link Message} failed
 * due to a timeout.
 */
public class TimeoutException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Checked and unrelated to java.util.concurrent.TimeoutException, so imports must pick this
	 * one.
	 */
	public TimeoutException(String s) {
		super(s);
	}

	public TimeoutException(String s, Throwable t) {
		super(s, t);
	}
	
	public TimeoutException(Throwable t){
		super(t);
	}

}
