/*
 * Holds one column's metadata for a link and passes values between a Row and this column's
 * position. The constructor fills placeholder defaults. setup() is called by InternalLink.setup
 * right after each column is built, and it replaces every field with the result of a native lookup
 * keyed by the stage's native context, the link's index and type, and the column index. After
 * that, the getters return the cached values without further native calls. The value accessors add
 * no conversion of their own: each passes this column's index to the Row, which picks the
 * conversion from the column's native or SQL type.
 */
package com.zalbemex.jds;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;

/**
 * This class Contains internal Column class implementation.
 */
class InternalColumn extends Column {
    /**
     * Native type codes as returned by the native getNativeType lookup. InternalRow switches on
     * them to convert values, and getNativeTypeName maps them to display names. Code 0 is also the
     * placeholder value before setup() runs.
     */
    public static final int NATIVE_TYPE_UNKNOWN = 0;
		public static final int NATIVE_TYPE_LONG = 1;
		public static final int NATIVE_TYPE_DOUBLE = 2;
		public static final int NATIVE_TYPE_DATE = 3;
		public static final int NATIVE_TYPE_TIME = 4;
		public static final int NATIVE_TYPE_TIMESTAMP = 5;
		public static final int NATIVE_TYPE_STRING = 6;
		public static final int NATIVE_TYPE_RAW = 7;
		public static final int NATIVE_TYPE_DECIMAL = 8;

		/**
		 * The link and index are fixed here. Every other field holds a zero, false or null
		 * placeholder until setup() is called, so metadata read before then describes an unnamed
		 * column of unknown native type and SQL type 0.
		 */
		InternalColumn(InternalLink _link, int _index) {
        // defaults
        this._link = _link;
        this._index = _index;
        
        _name = null;
        _derivation = null;
        _key = false;
        _nativeType = NATIVE_TYPE_UNKNOWN;
        _sqlType = 0;
        _sqlPrecision = 0;
        _sqlScale = 0;
        _nullAllowed = false;
        _sqlDisplayWidth = 0;
        _dataElementName = null;
        _description = null;
		}
        
    /**
     * Loads the column meta data from the native stage.
     */
		void setup() {
        // All eleven lookups share these three link arguments plus this column's index, so the
        // arguments are computed once. The link type comes from InternalLink.getType: 1 for input,
        // 2 for output, 3 for a link that is both.
        byte[] nativeContext = _link.getInternalStage().getNativeFactory().getNativeContext();
        int linkIndex = _link.getIndex();
        int linkType = _link.getType();
        
        // The results are cached, so later metadata reads see the native values only as they were
        // when setup() last ran.
        _name = getName(nativeContext, linkIndex, linkType, _index);
        _derivation = getDerivation(nativeContext, linkIndex, linkType, _index);
        _key = isKey(nativeContext, linkIndex, linkType, _index);
        _nativeType = getNativeType(nativeContext, linkIndex, linkType, _index);
        _sqlType = getSQLType(nativeContext, linkIndex, linkType, _index);
        _sqlPrecision = getSQLPrecision(nativeContext, linkIndex, linkType, _index);
        _sqlScale = getSQLScale(nativeContext, linkIndex, linkType, _index);
        _nullAllowed = nullAllowed(nativeContext, linkIndex, linkType, _index);
        _sqlDisplayWidth = getSQLDisplayWidth(nativeContext, linkIndex, linkType, _index);
        _dataElementName = getDataElementName(nativeContext, linkIndex, linkType, _index);
        _description = getDescription(nativeContext, linkIndex, linkType, _index);
		}
		
    /**
     * @return column index, sequence number
     */
		public int getIndex() {
				return _index;
		}
		
    /**
     * Get the column name
     * @return column name
     */
		public String getName() {
				return _name;
		}
		
    /**
     * @return stage column derivation expression
     */
		public String getDerivation() {
				return _derivation;
		}
		
    /**
     * @see Column#isKey
     */
		public boolean isKey() {
				return _key;
		}
		
    /**
     * Return native data type of column.
     * @return native column type
     */
		public int getNativeType() {
				return _nativeType;
		}
		
    /**
     * Get String representation of native type.
     * @return String representation of a native type
     */
		public static String getNativeTypeName(int nativeType) {
		    // Unknown codes are not rejected: for example, 42 yields C_TYPE_NAME_UNEXPECTED
		    // formatted with the text "42" instead of throwing.
		    String value;
		    switch (nativeType) {
		    case NATIVE_TYPE_UNKNOWN:
    				value = Resources.C_TYPE_NAME_UNKNOWN;
    				break;
        case NATIVE_TYPE_LONG:
		    		value = Resources.C_TYPE_NAME_LONG;
		    		break;
				case NATIVE_TYPE_DOUBLE:
						value = Resources.C_TYPE_NAME_DOUBLE;
						break;
        case NATIVE_TYPE_DATE:
            value = Resources.C_TYPE_NAME_DATE;
            break;
        case NATIVE_TYPE_TIME:
            value = Resources.C_TYPE_NAME_TIME;
            break;
        case NATIVE_TYPE_TIMESTAMP:
            value = Resources.C_TYPE_NAME_TIMESTAMP;
            break;
				case NATIVE_TYPE_STRING:
						value = Resources.C_TYPE_NAME_STRING;
						break;
				case NATIVE_TYPE_RAW:
						value = Resources.C_TYPE_NAME_RAW;
						break;
				case NATIVE_TYPE_DECIMAL:
						value = Resources.C_TYPE_NAME_DECIMAL;
						break;
				default:
		    		value = Resources.format(Resources.C_TYPE_NAME_UNEXPECTED, Integer.toString(nativeType));
		    }
				return value;
		}
		
    /**
     * Get SQL data type. 
     * @return SQL column data type
     */
		public int getSQLType() {
				return _sqlType;
		}

    /**
     * @return sql precision
     */
	public int getSQLPrecision() {
    return _sqlPrecision;
  }
  
    /**
     * @return sql scale
     */
	public int getSQLScale() {
    return _sqlScale;
  }
  
    public boolean nullAllowed() {
        return _nullAllowed;
    }
    
		public int getSQLDisplayWidth() {
				return _sqlDisplayWidth;
		}
		
		public String getDataElementName() {
				return _dataElementName;
		}
		
		public String getDescription() {
				return _description;
		}
		
		/**
		 * Takes an InternalRow rather than a Row and converts by native type. getValueAsSQLTyped
		 * converts the same stored value by SQL type, so the two can return different Java types
		 * for one column.
		 */
		public Object getValueAsTyped(InternalRow internalRow) throws NumberFormatException, ParseException {
    		return internalRow.getValueAsTyped(_index);
		}

		public Object getValueAsSQLTyped(Row row) throws NumberFormatException, ParseException {
    		return row.getValueAsSQLTyped(_index);
		}
		
    /**
     * Get binary value of column in the given Row.
     * @return binary representation of column
     */
		public byte[] getValueAsRaw(Row row) {
    		return row.getValueAsRaw(_index);
		}
		
		public String getValueAsString(Row row) {
    		return row.getValueAsString(_index);
		}

		/**
		 * The charset only matters for values held as bytes; see InternalRow.getValueAsString.
		 */
		public String getValueAsString(Row row, String charsetName) throws UnsupportedEncodingException {
    		return row.getValueAsString(_index, charsetName);
		}
		
		public void setValueAsTyped(InternalRow internalRow, Object value) {
    		internalRow.setValueAsTyped(_index, value);
		}
		
		public void setValueAsSQLTyped(Row row, Object value) {
    		row.setValueAsSQLTyped(_index, value);
		}

		public void setValueAsRaw(Row row, byte[] value) {
    		row.setValueAsRaw(_index, value);
		}
		
		public void setValueAsString(Row row, String value) {
    		row.setValueAsString(_index, value);
		}

		public void setValueAsString(Row row, String value, String charsetName) throws UnsupportedEncodingException {
    		row.setValueAsString(_index, value, charsetName);
		}
		
    /**
     * By default, set binary value of column in the given Row.
     */
		public void setValueFromRaw(Row row, byte[] value) {
				// The From setters route straight to the matching As setters and add no
				// conversion.
				setValueAsRaw(row, value);
		}

		public void setValueFromString(Row row, String value) {
    		setValueAsString(row, value);
		}

		public void setValueFromString(Row row, String value, String charsetName) throws UnsupportedEncodingException {
    		setValueAsString(row, value, charsetName);
		}
		
		/**
		 * _link supplies the native context for setup(). _index is the column's zero-based
		 * position, used both in the native lookups and as the slot in a Row's value array.
		 */
		private InternalLink _link;
		private int _index;
		private String _name;
        public String _derivation;
		private boolean _key;
		private int _nativeType;
		private int _sqlType;
    private int _sqlPrecision;
    private int _sqlScale;
    private boolean _nullAllowed;
		private int _sqlDisplayWidth;
		private String _dataElementName;
		private String _description;
		
		/**
		 * These private native lookups are called only from setup(), each with the stage's native
		 * context, the link index, the link type code and the column index.
		 */
		private static native String getName(byte[] nativeContext, int linkIndex, int linkType, int index);

		private static native String getDerivation(byte[] nativeContext, int linkIndex, int linkType, int index);

		private static native boolean isKey(byte[] nativeContext, int linkIndex, int linkType, int index);

		private static native int getNativeType(byte[] nativeContext, int linkIndex, int linkType, int index);

    private static native int getSQLType(byte[] nativeContext, int linkIndex, int linkType, int index);

	  private static native int getSQLPrecision(byte[] nativeContext, int linkIndex, int linkType, int index);

    private static native int getSQLScale(byte[] nativeContext, int linkIndex, int linkType, int index);

    private static native boolean nullAllowed(byte[] nativeContext, int linkIndex, int linkType, int index);

		private static native int getSQLDisplayWidth(byte[] nativeContext, int linkIndex, int linkType, int index);
		
		private static native String getDataElementName(byte[] nativeContext, int linkIndex, int linkType, int index);

		private static native String getDescription(byte[] nativeContext, int linkIndex, int linkType, int index);
}
