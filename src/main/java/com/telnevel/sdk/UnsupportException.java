/*
 * Checked exception that carries an integer status code alongside the usual message and cause.
 * Every constructor requires the code, and getCode returns it.
 */
package com.telnevel.sdk;

public class UnsupportException extends Exception {
	
	private static final long serialVersionUID = -2375097893353474400L;
	
	/**
	 * The initial 0 is always overwritten, because every constructor assigns code.
	 */
	private int code = 0;
	
	public UnsupportException(int code){
		super();
		this.code = code;
	}

	public UnsupportException(String detailMessage, int code) {
		super(detailMessage);
		
		this.code = code;
	}

	public UnsupportException(String detailMessage, Throwable throwable, int code) {
		super(detailMessage, throwable);
		
		this.code = code;
	}

	public UnsupportException(Throwable throwable, int code) {
		super(throwable);
		
		this.code = code;
	}

	public int getCode(){
		return this.code;
	}
}
