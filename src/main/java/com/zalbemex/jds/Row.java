package com.zalbemex.jds;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;

/**
 * A row of values read from or written to a link of a stage.
 * 
 * @see	Stage
 * @see	Column
 */
public abstract class Row {

	/**
	 * Returns the number of columns in the row.
	 */
	public abstract int getColumnCount();

	/**
	 * Returns the column of the row with the given index.
	 */
	public abstract Column getColumn(int index);

	/**
	 * Returns the value of the given column converted after its SQL type.
	 */
	public abstract Object getValueAsSQLTyped(int index) throws ParseException;

	/**
	 * Returns the value of the given column as bytes.
	 */
	public abstract byte[] getValueAsRaw(int index);

	/**
	 * Returns the value of the given column as a string.
	 */
	public abstract String getValueAsString(int index);

	/**
	 * Returns the value of the given column as a string decoded with the given charset.
	 */
	public abstract String getValueAsString(int index, String charsetName) throws UnsupportedEncodingException;

	/**
	 * Sets the value of the given column converted after its SQL type.
	 */
	public abstract void setValueAsSQLTyped(int index, Object value);

	/**
	 * Sets the value of the given column as bytes.
	 */
	public abstract void setValueAsRaw(int index, byte[] value);

	/**
	 * Sets the value of the given column as a string.
	 */
	public abstract void setValueAsString(int index, String value);

	/**
	 * Sets the value of the given column as a string encoded with the given charset.
	 */
	public abstract void setValueAsString(int index, String value, String charsetName) throws UnsupportedEncodingException;
}
