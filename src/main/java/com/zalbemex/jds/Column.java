package com.zalbemex.jds;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;

/**
 * The definition of a column of a link, and access to its value in a row.
 * 
 * @see	Row
 */
public abstract class Column {

	/**
	 * Returns the index of the column in its link.
	 */
	public abstract int getIndex();

	/**
	 * Returns the name of the column.
	 */
	public abstract String getName();

	/**
	 * Returns the derivation expression of the column.
	 */
	public abstract String getDerivation();

	/**
	 * Returns true if the column is a key column.
	 */
	public abstract boolean isKey();

	/**
	 * Returns the native type of the column.
	 */
	public abstract int getNativeType();

	/**
	 * Returns the SQL type of the column.
	 */
	public abstract int getSQLType();

	/**
	 * Returns the SQL precision of the column.
	 */
	public abstract int getSQLPrecision();

	/**
	 * Returns the SQL scale of the column.
	 */
	public abstract int getSQLScale();

	/**
	 * Returns true if the column may hold null.
	 */
	public abstract boolean nullAllowed();

	/**
	 * Returns the SQL display width of the column.
	 */
	public abstract int getSQLDisplayWidth();

	/**
	 * Returns the name of the data element of the column.
	 */
	public abstract String getDataElementName();

	/**
	 * Returns the description of the column.
	 */
	public abstract String getDescription();

	/**
	 * Returns the value of this column in the given row converted after its SQL type.
	 */
	public abstract Object getValueAsSQLTyped(Row row) throws NumberFormatException, ParseException;

	/**
	 * Returns the value of this column in the given row as bytes.
	 */
	public abstract byte[] getValueAsRaw(Row row);

	/**
	 * Returns the value of this column in the given row as a string.
	 */
	public abstract String getValueAsString(Row row);

	/**
	 * Returns the value of this column in the given row as a string decoded with the given charset.
	 */
	public abstract String getValueAsString(Row row, String charsetName) throws UnsupportedEncodingException;

	/**
	 * Sets the value of this column in the given row converted after its SQL type.
	 */
	public abstract void setValueAsSQLTyped(Row row, Object value);

	/**
	 * Sets the value of this column in the given row as bytes.
	 */
	public abstract void setValueAsRaw(Row row, byte[] value);

	/**
	 * Sets the value of this column in the given row as a string.
	 */
	public abstract void setValueAsString(Row row, String value);

	/**
	 * Sets the value of this column in the given row as a string encoded with the given charset.
	 */
	public abstract void setValueAsString(Row row, String value, String charsetName) throws UnsupportedEncodingException;

	/**
	 * Sets the value of this column in the given row from bytes.
	 */
	public abstract void setValueFromRaw(Row row, byte[] value);

	/**
	 * Sets the value of this column in the given row from a string.
	 */
	public abstract void setValueFromString(Row row, String value);

	/**
	 * Sets the value of this column in the given row from a string encoded with the given charset.
	 */
	public abstract void setValueFromString(Row row, String value, String charsetName) throws UnsupportedEncodingException;
}
