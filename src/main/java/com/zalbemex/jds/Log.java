package com.zalbemex.jds;

/**
 * Interface implemented by external reporting facilities.
 * 
 * @see	Stage
 */
public interface Log {
	/**
	 * Returns true when trace messages are enabled, false when they are disabled.
	 * 
	 * @return	True when the trace messages are enabled, false when the trace messages are
	 *			disabled.
	 */
	public abstract boolean isTraceOn();

	/**
	 * Sends an fatal message to the reporting facility.
	 * 
	 * @param	message The message to send.
	 */
	public abstract void fatal(String message);

	/**
	 * Sends an warning message to the reporting facility.
	 * 
	 * @param	message The message to send.
	 */
	public abstract void warn (String message);

	/**
	 * Sends an informational message to the reporting facility.
	 * 
	 * @param	message The message to send.
	 */
	public abstract void info (String message);

	/**
	 * Sends a trace message to the reporting facility.
	 * 
	 * @param	message The message to send.
	 */
	public abstract void trace(String message);
}
