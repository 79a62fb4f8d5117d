package com.mitatro.can.exceptions;

import com.mitatro.can.Message;

/**
 * This exception gets triggered by a Nano CANopen device. The CANopen device sends
 * a {@link Message} with the error code. This exception will contain this message
 * to investigate similar problems.
 *
 */
public class CanopenErrorException extends Exception {
	private static final long serialVersionUID = 1L;

	private Message canMessage;

	/**
	 * Package-private, so only this package can create it, and getMessage() returns null because
	 * no description is passed to Exception.
	 */
	CanopenErrorException(Message canMessage) {
		this.canMessage = canMessage;
	}

	public CanopenErrorException(String description, Message message) {
		super(description);
		this.canMessage = message;
	}

	/**
	 * @return the CAN-Message which could cause this exception.
	 */
	public Message getCanMessage() {
		return canMessage;
	}

}
