package com.e1c.g5rt.eventlog.embedded.xodus.internal;

/** XodusEventLog logger */
public final class XodusLogger {
	/** XodusEventLog logger name */
	public static final String LOGGER_NAME = "EventLog.Xodus"; //$NON-NLS-1$

	/**
	 * Holder of constants only; never instantiated.
	 */
	private XodusLogger() {
	}
}
