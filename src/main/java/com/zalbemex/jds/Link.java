package com.zalbemex.jds;

/**
 * Internal base-class that must not be directly inherited from by end-users.
 * 
 * @see	InputLink
 * @see	OutputLink
 * @see	ReferenceLink
 */
abstract class Link {

	/**
	 * Returns the name string of the link.
	 * 
	 * @return		The name string of the link.
	 */
	public abstract String getName();

	/**
	 * Returns the number of columns in the link.
	 * 
	 * @return		The number of columns in the link.
	 */
	public abstract int getColumnCount();

	/**
	 * Returns the column of the row with the given index.
	 * 
	 * @return		Column instance.
	 */
	public abstract Column getColumn(int index);

	/**
	 * Returns the index of this link.
	 * 
	 * @return		The index of the link.
	 */
	public abstract int getIndex();
	

    /**
     * Returns true if this link is an input link (this includes reference links).
     * 
	 * @return	boolean
     */
	public boolean isInputLink() {
		// Overridden by subclasses. A subclass that does not override this counts as neither an
		// input link nor an output link.
		return false;
	}

    /**
     * Returns true if this link is an output link (this includes reference links).
     * 
	 * @return boolean
     */
	public boolean isOutputLink() {
		return false;
	}

    /**
     * Returns true if this link is a reject link (and by extension an output link).
     *
	 * @return boolean
     */
	public boolean isRejectLink() {
		return false;
	}

	/**
	 * Reads a row from the link.
	 * This base implementation always fails.
	 * 
	 * @return		The <code>Row</code> object that was read, or <code>null</code> if no more
	 *				rows needed to be read.
	 * @exception	LinkErrorException
	 * 				If this link does not support reading.
	 * @exception	LinkNotReadyException
	 * 				If no row is available yet.
	 */
	public Row readRow() throws LinkErrorException, LinkNotReadyException {
		// Only subclasses that override this can be read. consumeRow maps this exception to status
		// 0.
		throw new LinkErrorException();
	}
	
	/**
	 * Writes the specified row to the link.
	 * This base implementation always fails.
	 * 
	 * @param		row A row to be written to the link.
	 * @exception	LinkErrorException
	 * 				If this link does not support writing.
	 * @exception	LinkNotReadyException
	 * 				If the link cannot accept a row yet.
	 */
	public void writeRow(
		Row row) throws LinkErrorException, LinkNotReadyException {
		// OutputLink and ReferenceLink override this. Any other subclass fails on every write.
		throw new LinkErrorException();
	}

	/**
	 * Creates a new row that can be used for writing.
	 * 
	 * @return		The new <code>Row</code> object that was created.
	 */
	public abstract Row createRow();
}
