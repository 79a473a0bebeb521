package com.zalbemex.jds;

/**
 * General species of a link that reads rows into a stage.
 */
class InputLink extends InternalLink {
		public static final int INPUT_STATUS_LINK_ERROR = 0;
		public static final int INPUT_STATUS_READY = 1;
		public static final int INPUT_STATUS_NOT_READY = 2;
		public static final int INPUT_STATUS_END_OF_DATA = 3;
    
    InputLink(InternalStage _context, int _number, boolean _multipleInputRowsSupported) {
        super(_context, _number);
        this._multipleInputRowsSupported = _multipleInputRowsSupported;
    }

    /**
     * Returns whether this Link is used to receive Rows/data
     *  @return if this is an input Link
     */
		public boolean isInputLink() {
				return true;
		}
	
    /**
     * Read Row from link. If this function returns a non-null Row object, 
     * then another record was read (success). A null Row object indicates
     * there is no more data, or that the stage is flushing.
     */
		public Row readRow() throws LinkErrorException, LinkNotReadyException {
        if (getInternalStage().isFlushing()) {
            // while flushing, report no data
            return null;
        }
        
        // With single-row links, a second read after one successful read throws not-ready until
        // resetMultipleRowCount clears the counter.
        if (! _multipleInputRowsSupported && _multipleInputRowCount > 0) {
            // only a single row may be read
            throw new LinkNotReadyException();
        }
        
        // The array is sized from the loaded column definitions; before setup the count is 0 and
        // the native read gets an empty array.
        Object[] values = new Object[getColumnCount()];
        
        // Any status other than ready, not-ready or end-of-data throws a link error, including
        // INPUT_STATUS_LINK_ERROR (0).
        switch (getInRow(getInternalStage().getNativeFactory().getNativeContext(), getIndex(), values)) {
        case INPUT_STATUS_READY:
						// read in a row of data
						Row row = createRow();
						((InternalRow) row).setValues(values);
            
            // Only successful reads count toward the single-row limit.
            _multipleInputRowCount++;
						return row;
        case INPUT_STATUS_NOT_READY:
            throw new LinkNotReadyException();
        case INPUT_STATUS_END_OF_DATA:
            // no more data
						return null;
				default:
						throw new LinkErrorException();
		    }		    
		}

    private static native int getInRow(byte[] nativeContext, int linkIndex, Object[] values);

    /**
     * Returns the value of any link property or null if not set.
     *  @return a link property string value
     */
    public final String getProperty(String propertyName) {
				return getProperty(getInternalStage().getNativeFactory().getNativeContext(), getIndex(), propertyName);
		}

    private static native String getProperty(byte[] nativeContext, int linkIndex, String propertyName);
}
