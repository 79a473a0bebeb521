/*
 * Stores one row's column values and converts them to and from Java objects using the metadata of
 * the link's columns. Values live in an Object array with one slot per column, created on the
 * first write; getters return null while it is absent. Typed accessors choose a conversion from
 * the column's native type, SQL-typed accessors choose from its SQL type, and the raw and string
 * accessors move bytes and text. For SQL type 9, values are stored as a count of days, converted
 * to and from JDBC date strings by the static date helpers at the end.
 */
package com.zalbemex.jds;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

class InternalRow extends Row {
  
  /**
   * _values stays null until a setter or setValues supplies it, and every getter treats that as
   * all columns null. _link supplies the column count and the column metadata for each index.
   */
  private Object[] _values;
  private Link _link;

  private static final boolean inputTimestampGMTFormat = Resources.C_INPUT_TIMESTAMP_GMT_FORMAT;
  private static final boolean outputTimestampGMTFormat = Resources.C_OUTPUT_TIMESTAMP_GMT_FORMAT;
  private static final boolean inputTimestampCustomFormat = Resources.C_INPUT_TIMESTAMP_CUSTOM_FORMAT;
  private static final boolean outputTimestampCustomFormat = Resources.C_OUTPUT_TIMESTAMP_CUSTOM_FORMAT;

  public InternalRow(Link link) {
    _link = link;
    _values = null;
  }

  public final Link getLink() {
    return _link;
  }
  
  public final int getColumnCount() {
    return _link.getColumnCount();
  }
  
  public Column getColumn(int index) {
    return _link.getColumn(index);
  }

	/**
	 * Looking up the column first means that an index outside the link's columns fails even when
	 * no values are held.
	 */
	public Object getValueAsTyped(int index) throws NumberFormatException, ParseException {
		Column column = getColumn(index);

		if (_values == null) {
		  return null;
    }
    
    Object value = _values[index];
		if (value == null) {
		  return null;
    }
    
    int nativeType = column.getNativeType();
    // Bytes are returned as-is only for raw columns. Otherwise they are decoded with the platform
    // default charset and parsed as text, so a long column holding the bytes of "12" yields Long
    // 12.
    if (value instanceof byte[]) {
      if (nativeType == InternalColumn.NATIVE_TYPE_RAW) {
        return value;
      } else {
        value = new String((byte[])value);
      }
    }
    
		// Each parse throws on malformed text, for example NumberFormatException for "1x" in a
		// long column. A raw column holding a String returns that String's default-charset bytes,
		// and unlisted codes such as 0 return the stored value unchanged.
		switch (nativeType) {
		case InternalColumn.NATIVE_TYPE_LONG:
		  return Long.valueOf((String)value);
		case InternalColumn.NATIVE_TYPE_DOUBLE:
		  return Double.valueOf((String)value);
		case InternalColumn.NATIVE_TYPE_STRING:
		  return value;
    case InternalColumn.NATIVE_TYPE_DATE:
        // Date columns accept either a day count or a JDBC date string; see
        // getDateObjectFromUVDate.
        return getDateObjectFromUVDate((String)value);
    case InternalColumn.NATIVE_TYPE_TIME:
        return timeFormat.get().parse((String)value);
    case InternalColumn.NATIVE_TYPE_TIMESTAMP:
	    return timestampFormat.get().parse((String)value);
    case InternalColumn.NATIVE_TYPE_RAW:
       return ((String)value).getBytes();
    case InternalColumn.NATIVE_TYPE_DECIMAL:
        return new BigDecimal((String)value);
		}
		return value;
	}
  
  // Returns typed value corresponding to JDBC specification
  // (date, time and timestamp use the native type codes 9, 10 and 11)
	public Object getValueAsSQLTyped(int index) throws IllegalArgumentException, IndexOutOfBoundsException, NumberFormatException, ParseException {
		Column column = getColumn(index);

		if (_values == null) {
		  return null;
    }
    
    Object value = _values[index];
		if (value == null) {
		  return null;
    }
    
		int sqlType = column.getSQLType();
    // Binary SQL types return bytes unchanged; every other type decodes them with the default
    // charset first.
    if (value instanceof byte[]) {
      if (sqlType == Types.BINARY || sqlType == Types.VARBINARY || sqlType == Types.LONGVARBINARY) {
        return value;
      } else {
        value = new String((byte[])value);
      }
    }

    switch (sqlType) {
    case Types.BIGINT:
        return Long.valueOf((String)value);
    case Types.CHAR:
    case Types.VARCHAR:
    case Types.LONGVARCHAR:
        return value;
    case Types.BINARY:
    case Types.VARBINARY:
    case Types.LONGVARBINARY:
        return ((String)value).getBytes();
    case Types.BIT:
        // Any nonzero integer text counts as true: "0" gives FALSE, "5" gives TRUE, and "yes"
        // throws NumberFormatException.
        return Long.parseLong((String)value) == 0 ? Boolean.FALSE : Boolean.TRUE;
    case 9: // date
        return getDateObjectFromUVDate((String)value);
    case 10: // time
        // Time.valueOf and Timestamp.valueOf expect the JDBC escape forms and throw
        // IllegalArgumentException for anything else.
        return Time.valueOf((String)value);
    case 11: // timestamp
        return Timestamp.valueOf((String)value);
    case Types.DECIMAL:
    case Types.NUMERIC:
        return new BigDecimal((String)value);
    case Types.DOUBLE:
        return new Double((String)value);
    case Types.FLOAT:
    case Types.REAL:
        return new Float((String)value);
    case Types.INTEGER:
        return new Integer((String)value);
    case Types.TINYINT:
        return new Byte((String)value);
    case Types.SMALLINT:
        return new Short((String)value);
    // BOOLEAN and unlisted SQL types return the stored value unchanged.
    case Types.BOOLEAN:
    	default:
        return value;
    }
  }
  
	public byte[] getValueAsRaw(int index) {
		if (_values == null) {
				// validates the index
				getColumn(index);
				return null; 
		}
				
		Object value = _values[index];
		if (value == null) {
        return null;
    }
    
		// Strings are encoded with the platform default charset. A byte array is returned as the
		// same array, so changes made to the result reach the row.
		if (value instanceof String) {
        return ((String)value).getBytes();
    }
    
		return (byte[])value;
	}
    
	public String getValueAsString(int index) {
  		try {
  				return getValueAsString(index, null);
  		} catch (UnsupportedEncodingException e) {
  				// impossible
  				return null;
  		}
	}
    
	public String getValueAsString(int index, String charsetName) throws UnsupportedEncodingException {
		Column column = getColumn(index);
		
		if (_values == null) {
				return null; 
		}
				
		Object value = _values[index];
		if (value == null) {
        return null;
    }
    
    String s;
    
    // The charset only decodes byte values; String values are returned as stored.
    if (value instanceof byte[]) {
        if (charsetName == null) {
    				s = new String((byte[])value);
        } else {
    		    s = new String((byte[])value, charsetName);
        }
    } else {
        s = (String)value;
    }
    
		// SQL type 9 values are held as a day count and returned as a JDBC date string. Text that
		// is not an integer passes through unchanged.
		if (column.getSQLType() == 9) {
        s = getDateStringFromUVDate(s);
    }
    
		return s;
	}
	
	public void setValueAsTyped(int index, Object value) {
		Column column = getColumn(index);
    
    // The array is sized from the link's column count on the first write and reused afterwards.
    if (_values == null) {
        _values = new Object[getColumnCount()];
    }
    
		if (value == null) {
        _values[index] = null;
        return;
    }
    
    int nativeType = column.getNativeType();
    if (value instanceof byte[]) {
      if (nativeType == InternalColumn.NATIVE_TYPE_RAW) {
        _values[index] = value;
        return;
      } else {
        value = new String((byte[])value);
      }
    } else if (value instanceof Boolean) {
        value = ((Boolean)value).booleanValue() ? Resources.C_BOOLEAN_TRUE : Resources.C_BOOLEAN_FALSE;
    }
    
		switch (nativeType) {
    case InternalColumn.NATIVE_TYPE_DATE:
        // Dates are formatted with this thread's own SimpleDateFormat, because that class keeps
        // mutable state. Any other value is stored as its toString text, with no validation.
        _values[index] = value instanceof Date ? dateFormat.get().format((Date)value) : value.toString();
        return;
    case InternalColumn.NATIVE_TYPE_TIME:
        _values[index] = value instanceof Date ? timeFormat.get().format((Date)value) : value.toString();
        return;
    case InternalColumn.NATIVE_TYPE_TIMESTAMP:
        _values[index] = value instanceof Date ? timestampFormat.get().format((Date)value) : value.toString();
        return;
		case InternalColumn.NATIVE_TYPE_LONG:
		case InternalColumn.NATIVE_TYPE_DOUBLE:
		case InternalColumn.NATIVE_TYPE_STRING:
		// Long, double, string and any other code store toString text. This includes a raw column
		// given a value that is not a byte array.
		default:
        _values[index] = value.toString();
		    return;
		}
	}
  
	public void setValueAsSQLTyped(int index, Object value) {
		Column column = getColumn(index);
    
    if (_values == null) {
        _values = new Object[getColumnCount()];
    }
    
		if (value == null) {
        _values[index] = null;
        return;
    }
    
		int sqlType = column.getSQLType();
    if (value instanceof byte[]) {
      // Only binary SQL types keep a byte array as-is; other types store it as default-charset
      // text.
      if (sqlType == Types.BINARY || sqlType == Types.VARBINARY || sqlType == Types.LONGVARBINARY) {
        _values[index] = value;
        return;
      } else {
        value = new String((byte[])value);
      }
    }

    switch (sqlType) {
    case Types.BIGINT:
    case Types.CHAR:
    case Types.VARCHAR:
    case Types.LONGVARCHAR:
        _values[index] = value.toString();
        return;
    case Types.BINARY:
    case Types.VARBINARY:
    case Types.LONGVARBINARY:
        _values[index] = value.toString();
        return;
    case Types.BIT:
    case Types.SMALLINT:
        // BIT and SMALLINT turn a Boolean into the Resources true/false strings; other values use
        // toString.
        _values[index] = value instanceof Boolean ? (((Boolean)value).booleanValue() ? Resources.C_BOOLEAN_TRUE : Resources.C_BOOLEAN_FALSE) : value.toString();
        return;
    case 9: // date
        // A Date is converted straight to its day count. Other values are parsed as a JDBC date
        // string, and text that does not parse is stored unchanged.
        _values[index] = value instanceof Date ? getUVDateFromSQLDate((Date)value) : getUVDateFromDateString(value.toString());
        return;
    case 10: // time
        _values[index] = value instanceof Date ? timeFormat.get().format((Date)value) : value.toString();
        return;
    case 11: // timestamp
        _values[index] = value instanceof Date ? timestampFormat.get().format((Date)value) : value.toString();
        return;
    case Types.DECIMAL:
    case Types.NUMERIC:
    case Types.DOUBLE:
    case Types.FLOAT:
    case Types.REAL:
    case Types.INTEGER:
    case Types.TINYINT:
    default:
        _values[index] = value.toString();
    }
	}
  
	public void setValueAsRaw(int index, byte[] value) {
    if (_values == null) {
        _values = new Object[getColumnCount()];
    }
    
    // Stores the given array itself, without copying it or checking the column type.
    _values[index] = value;
	}
    
	public void setValueAsString(int index, String value) {
  		try {
  				setValueAsString(index, value, null);
  		} catch (UnsupportedEncodingException e) {
  				// impossible
  		}
	}
    
	public void setValueAsString(int index, String value, String charsetName) throws UnsupportedEncodingException {
    if (_values == null) {
        _values = new Object[getColumnCount()];
    }
    
		if (value == null) {
        _values[index] = null;
    } else {
    		Column column = getColumn(index);
        
    		String writtenValue = value;
        // For SQL type 9, text is converted to a day count before it is stored. With a charset,
        // the result is stored as encoded bytes, which getValueAsString can decode when given the
        // same charset.
        if (column.getSQLType() == 9) {
            writtenValue = getUVDateFromDateString(value);
    		}
    
        if (charsetName == null) {
            _values[index] = writtenValue;
        } else {
            _values[index] = writtenValue.getBytes(charsetName);
        }
    }
	}
	
	/**
	 * Returns the live array, not a copy, so callers share the row's storage. setValues likewise
	 * adopts the caller's array, as InputLink.readRow does with the values read from the native
	 * side.
	 */
	final Object[] getValues() {
		return _values;
	}
	
	void setValues(Object[] values) {
		_values = values;
	}

  /**
   * TimeZone for GMT.
   */
  private static final TimeZone timeZoneGMT = TimeZone.getTimeZone(Resources.C_TIMEZONE_GMT);

  /**
   * SimpleDateFormat using GMT time zone.
   */
  private static SimpleDateFormat dateFormatGMT = null;

  /**
   * SimpleDateFormat using default time zone, one for each thread.
   */
  private static final ThreadLocal<SimpleDateFormat> dateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat(Resources.C_DATE_FORMAT));

  /**
   * SimpleDateFormat using default time zone, one for each thread.
   */
  private static final ThreadLocal<SimpleDateFormat> timeFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat(Resources.C_TIME_FORMAT));

  /**
   * SimpleDateFormat using default time zone, one for each thread.
   */
  private static final ThreadLocal<SimpleDateFormat> timestampFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat(Resources.C_TIMESTAMP_FORMAT));

  /**
   * Default raw offset.
   */
    private static final long defaultTimeZoneRawOffset = TimeZone.getDefault().getRawOffset();
    /**
     * This equals 732 whole days. Day counts convert by multiplying by millisecondsInADay and
     * shifting by this amount, so UV day 732 maps to the SQL epoch day.
     */
    private static final long millisecondsBetweenUVandSQLEpochs = 63244800000L;
    private static final long millisecondsInADay = 86400000;

    /**
   * Convert string UV date representation to SQL Date object.
   */
    private static java.sql.Date getDateObjectFromUVDate(String value) throws ParseException {
        // Tries the day-count form first. Only text that fails Long.parseLong, such as a
        // yyyy-mm-dd string, goes to java.sql.Date.valueOf, which throws IllegalArgumentException
        // if that parse also fails.
        java.sql.Date date = null;
        try {
            date = getSQLDateFromUVDate(value);
            
        } catch (NumberFormatException e) {
            date = java.sql.Date.valueOf(value);
        }
        return date;
    }
    
    /**
     * Convert UV date to string (JDBC) date.
     */
    private static String getDateStringFromUVDate(String value) {
        // Unlike getDateObjectFromUVDate, this returns non-numeric text unchanged instead of
        // parsing it.
        String s;
        try {
            s = getSQLDateFromUVDate(value).toString();
            
        } catch (NumberFormatException e) {
            s = value;
        }
        return s;
    }
    
    /**
     * Convert string (JDBC) date to UV date.
     */
    private static String getUVDateFromDateString(String value) {
        // An IllegalArgumentException from Date.valueOf means the text is not a JDBC date, so it
        // is kept as given, for example a value that already holds a day count.
        String s;
        try {
            s = getUVDateFromSQLDate(java.sql.Date.valueOf(value));
            
		} catch (IllegalArgumentException ie) {
            s = value;
		}
        return s;
    }

    /**
	 * Convert UV date to SQL Date object.
	 */
    private static java.sql.Date getSQLDateFromUVDate(String value) throws NumberFormatException {
        // UV date is days since the UV epoch
        long time = Long.parseLong(value) * millisecondsInADay - millisecondsBetweenUVandSQLEpochs;
        
        // remove the default offset
        time -= defaultTimeZoneRawOffset;
        
        // Worked example with a GMT default zone: "733" gives 733 × 86400000 − 63244800000 =
        // 86400000, one day after the epoch. getUVDateFromSQLDate reverses this by adding the
        // epoch gap and the zone offset, then flooring.
        return new java.sql.Date(time);
    }

    /**
     * Convert Date to UV string date (days).
     */
    private static String getUVDateFromSQLDate(Date date) {
        // add back the default zone's offset at that date, daylight saving included
        long time = date.getTime() + millisecondsBetweenUVandSQLEpochs + TimeZone.getDefault().getOffset(date.getTime()); 
        // Division rounds down, so a negative total stays on its own day.
        return Long.toString(Math.floorDiv(time, millisecondsInADay));
    }
    
    /**
     * Initialization of dateFormatGMT.
     */
    private static void makeDateFormatGMT() {
        // The GMT-zoned formatter is created on the first call only; later calls reuse it.
        if (dateFormatGMT == null) {
            dateFormatGMT = new SimpleDateFormat(Resources.C_DATE_FORMAT);
            dateFormatGMT.setTimeZone(timeZoneGMT);
        }
    }
}
