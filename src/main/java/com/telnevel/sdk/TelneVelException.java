/*
 * Unchecked exception for this package whose string form is only its message, without the class
 * name.
 */
package com.telnevel.sdk;

/**
 * Apus Play Exception.
 */
public class TelneVelException extends RuntimeException {

	static final long serialVersionUID = 1L;

	/** default constructor. */
	public TelneVelException() {
		super();
	}

	public TelneVelException(final String msg) {
		super(msg);
	}

	public TelneVelException(final String msg, final Throwable t) {
		super(msg, t);
	}

	public TelneVelException(final Throwable t) {
		super(t);
	}

	@Override
	public String toString() {
		// Gives null for an instance built with the no-argument constructor.
		return this.getMessage();
	}

}
