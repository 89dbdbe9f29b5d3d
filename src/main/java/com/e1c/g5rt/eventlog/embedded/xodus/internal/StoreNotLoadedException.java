package com.e1c.g5rt.eventlog.embedded.xodus.internal;

/**
 * Unchecked, so it can be thrown from store code without a throws clause; carries only a message.
 */
public class StoreNotLoadedException extends RuntimeException {

	/** @param msg the message */
	public StoreNotLoadedException(String msg) {
		super(msg);
	}

}
