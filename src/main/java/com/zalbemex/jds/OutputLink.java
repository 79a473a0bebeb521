package com.zalbemex.jds;

/**
 * Internal base-class that must not be directly inherited from by end-users.
 * 
 * @see	Stage
 * @see	Link
 */
class OutputLink extends InternalLink {
	/**
	 * Output status values.
	 */
	public static final int OUTPUT_STATUS_LINK_ERROR = 0;
	/**
	 * These match the status codes used by InternalStage.process: 0 error, 1 ready, 2 not ready, 3
	 * end of data.
	 */
	public static final int OUTPUT_STATUS_READY = 1;
	public static final int OUTPUT_STATUS_NOT_READY = 2;
	public static final int OUTPUT_STATUS_END_OF_DATA = 3;

	/**
	 * Constructor. Only used internally.
	 * 
	 * @param	ownerStage					Stage object that owns this link.
	 * @param	index						Index of the link within the connected stage.
	 * @param	multipleOutputRowsSupported	Whether more than one row may be written.
	 */
	OutputLink(InternalStage ownerStage, int index,
		boolean multipleOutputRowsSupported) {
		super(ownerStage, index);
		_multipleOutputRowsSupported = multipleOutputRowsSupported;
	}
	
	/**
     * Returns true if this link is an output link.
     * 
     * @return	boolean
     */
	public boolean isOutputLink() {
		return true;
	}
	
	/**
     * Returns true if this link is a reject link (and by extension an output link).
     *
     * @return	boolean
     */
	public final boolean isRejectLink() {
		// Asked of the native layer on every call and never cached.
		return isRejectLink(
			getInternalStage().getNativeFactory().getNativeContext(),
			getIndex());
	}

	/**
	 * Writes the specified row to the link.
	 * 
	 * @param		row A row to be written to the link.
	 * @exception	LinkErrorException
	 * 				If the row can't be written.
	 * @exception	LinkNotReadyException
	 * 				If multiple output rows are not supported and a row has already been
	 * 				written to the link.
	 */
	public void writeRow(
		Row row) throws LinkErrorException, LinkNotReadyException {

		// A null row is ignored and is not counted.
		if (row == null) return;

		// Without multiple-row support, a second write throws until resetMultipleRowCount clears
		// the count.
		if (!_multipleOutputRowsSupported && (_multipleOutputRowCount > 0)) {
			throw new LinkNotReadyException();
		}

		putOutRow(
			getInternalStage().getNativeFactory().getNativeContext(),
			getIndex(),
			((InternalRow) row).getValues());
		// Counted only after the native write returns, so a write that throws is not counted.
		_multipleOutputRowCount++;
	}

	/**
	 * Returns the current value of a property attached to this link.
	 *
	 * @param	propertyName		The name of the property to read.
	 * @return						The value of the property.
	 */
	public final String getProperty(String propertyName) {
		return getProperty(
			getInternalStage().getNativeFactory().getNativeContext(),
			getIndex(),
			propertyName);
	}
	
	//**************************************************************************
	// Stuff for the native layer
	//**************************************************************************
	
	private static native boolean isRejectLink(byte[] nativeContext, int linkIndex);

	/* Native layer-related methods. */

	private static native void putOutRow(
		byte[] nativeContext,
		int linkIndex,
		Object[] rowValues);

	private static native String getProperty(
		byte[] nativeContext,
		int linkIndex,
		String propertyName);
}
