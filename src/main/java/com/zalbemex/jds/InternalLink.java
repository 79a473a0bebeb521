package com.zalbemex.jds;

/**
 * Abstract base class that defines a relation between an InternalStage
 * instance and a set of Columns. Used to relay native
 * data types and other meta data to/from a native stage.
 */
abstract class InternalLink extends Link {
    /**
     * Read and write counters share one reset; InputLink uses the input counter to allow a single
     * row per cycle when multiple rows are unsupported.
     */
    protected int _multipleInputRowCount;
    protected int _multipleOutputRowCount;

    // defaulted to false here, set as required by subclasses
    protected boolean _multipleInputRowsSupported;
    protected boolean _multipleOutputRowsSupported;
    
    /**
     * Create a link.
     */
    InternalLink(InternalStage _context, int _index) {
        _internalStage = _context;
        _internalColumns = null;
        this._index = _index;
        _multipleInputRowCount = 0;
        _multipleOutputRowCount = 0;
        _multipleInputRowsSupported = false;
        _multipleOutputRowsSupported = false;
    }
    
    /**
     * Loads the column definitions of this link from the native stage.
     */
    void setup() {
				// Setup replaces any existing column array, so calling it again discards earlier
				// column objects.
				int columnCount = getColumnCount(_internalStage.getNativeFactory().getNativeContext(), _index, getType());
        
				_internalColumns = new InternalColumn[columnCount];
        
				for (int col = 0; col < columnCount; ++col) {
						// Each column is constructed before its own setup, because setup reads
						// back through this link's stage, index and type.
						_internalColumns[col] = new InternalColumn(this, col);
						_internalColumns[col].setup();
				}
    }
		
		public final String getName() {
		    return getName(_internalStage.getNativeFactory().getNativeContext(), _index, getType());
		}
	
    public final InternalStage getInternalStage() {
        return _internalStage;
    }
  
    /**
     * Returns the value of any link property or null if not set.
     */
    public abstract String getProperty(String propertyName);
    
    // Return number of Columns in this Link
    public final int getColumnCount() {
        // Zero before setup, so rows created earlier size their value arrays as empty.
        return _internalColumns == null ? 0 : _internalColumns.length;
    }
    
    // Return Column by zero-based index
    public final Column getColumn(int index) {
        // Throws before setup, when no array exists, and for an index outside 0..count-1; rows
        // rely on this to validate indexes.
        return _internalColumns[index];
    }

		public final int getIndex() {
				return _index;
		}
		
    // Create a Row
    public Row createRow() {
        return new InternalRow(this);
    }
    
    public void resetMultipleRowCount(){
        _multipleInputRowCount = 0;
        _multipleOutputRowCount = 0;
    }
		
    // Get link type 1=input,2=output,3=reference
    int getType() {
				// Input only gives 1, output only gives 2, both give 3. A link that is neither
				// input nor output also reports 2.
				return isInputLink() ? isOutputLink() ? TYPE_REFERENCE : TYPE_INPUT : TYPE_OUTPUT;
		}		
		
		// types
		private static final int TYPE_INPUT = 1;
		private static final int TYPE_OUTPUT = 2;
		private static final int TYPE_REFERENCE = 3;  // both inbound and outbound
		
		// stage to which this link is attached
		private InternalStage _internalStage; 
		
		// zero-based index
		private int _index;
		
		// list of formal column definitions
		private InternalColumn[] _internalColumns;

		private static native String getName(byte[] nativeContext, int index, int type);
		
		private static native int getColumnCount(byte[] nativeContext, int index, int type);
}
