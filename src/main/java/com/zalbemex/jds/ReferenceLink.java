package com.zalbemex.jds;

/**
 * Internal base-class that must not be directly inherited from by end-users.
 * 
 * @see	Stage
 * @see	Link
 */
class ReferenceLink extends InternalLink {
	/**
	 * Constructor. Only used internally.
	 * 
	 * @param	stage				stage object this link is attached to.
	 * @param	index					Index of the link within the connected stage.
	 */
	ReferenceLink(InternalStage stage, int index,
		boolean multipleInputRowsSupported, boolean multipleOutputRowsSupported) {
		super(stage, index);
		// Reference links both read and write, so they keep both row flags.
		_multipleInputRowsSupported = multipleInputRowsSupported;
		_multipleOutputRowsSupported = multipleOutputRowsSupported;
	}

	/**
     * Returns true if this link is an input link (this includes reference links).
     * 
     * @return	boolean
     */
	public boolean isInputLink() {
		return true;
	}
	
	/**
     * Returns true if this link is an output link (this includes reference links).
     * 
     * @return	boolean
     */
	public boolean isOutputLink() {
		return true;
	}
	
	/**
	 * Reads a row from the link.
	 * If no row is available, this method will not block. Instead, it will throw a
	 * LinkNotReadyException.
	 * 
	 * @return		The Row object that was read, or null if no more rows needed to be read.
	 * @exception	LinkErrorException
	 * 				If the native layer reports an error.
	 * @exception	LinkNotReadyException
	 * 				If no row is available yet.
	 */
	public Row readRow() throws LinkErrorException, LinkNotReadyException {
		Row row;
		int keyStatus;
		Object[] values;
		
		// During a flush the native layer is not called, and consumeRow sees end of data.
		if (getInternalStage().isFlushing()) return null;
		
		// Without multiple-row support, a second read throws not ready until resetMultipleRowCount
		// clears the count.
		if (!_multipleInputRowsSupported && (_multipleInputRowCount > 0)) {
			throw new LinkNotReadyException();
		}
		
		// Sized from the column count and filled in place by the native call.
		values = new Object[getColumnCount()];
		keyStatus = getKeyRow(
			getInternalStage().getNativeFactory().getNativeContext(),
			getIndex(),
			values);

		// 1 = ready, 2 = not ready, 3 = end of data, anything else = error.
		switch (keyStatus) {
		case InputLink.INPUT_STATUS_READY:
			row = createRow();
			((InternalRow) row).setValues(values);
			// Only real rows are counted. End of data and errors leave the count unchanged.
			_multipleInputRowCount++;
			break;

		case InputLink.INPUT_STATUS_END_OF_DATA:
			// Null tells consumeRow that this link has reached end of data.
			row = null;
			break;

		case InputLink.INPUT_STATUS_NOT_READY:
			throw new LinkNotReadyException();

		default:
			throw new LinkErrorException();
		}

		return row;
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

		// Without multiple-row support, a second write throws until the count is reset.
		if (!_multipleOutputRowsSupported && (_multipleOutputRowCount > 0)) {
			throw new LinkNotReadyException();
		}

		putOutRow(
			getInternalStage().getNativeFactory().getNativeContext(),
			getIndex(),
			((InternalRow) row).getValues());
		// Counted only after the native write returns.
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
	
	/* Native layer-related methods. */
	
	private static native int getKeyRow(
		byte[] nativeContext,
		int linkIndex,
		Object[] rowValues);

	/* Native layer-related methods. */
	
	private static native void putOutRow(
		byte[] nativeContext,
		int linkIndex,
		Object[] rowValues);

	/* Native layer-related methods. */
	
	private static native String getProperty(
		byte[] nativeContext,
		int linkIndex,
		String propertyName);
}
