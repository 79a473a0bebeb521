package com.zalbemex.jds;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Class containing constant values and message helpers.
 */
abstract class Resources {
	/**
	 * Resource bundle handler.
	 */
	private static ResourceBundle resourceBundle = null;

	/**
	 * Default timestamp formatting options.
	 */
	static final boolean C_INPUT_TIMESTAMP_GMT_FORMAT = false;
	static final boolean C_OUTPUT_TIMESTAMP_GMT_FORMAT = false;
	static final boolean C_INPUT_TIMESTAMP_CUSTOM_FORMAT = false;
	/**
	 * Only output timestamps use the custom format by default. The GMT options are off for both
	 * directions.
	 */
	static final boolean C_OUTPUT_TIMESTAMP_CUSTOM_FORMAT = true;

	/**
	 * Initialize miscellaneous values.
	 */
	static final String C_BOOLEAN_TRUE = "1";			// Make sure it's different from "0"
	static final String C_BOOLEAN_FALSE = "0";			// Make sure it's different from "1"
	static final String C_DATE_FORMAT = "yyyy-MM-dd";
	static final String C_TIME_FORMAT = "HH:mm:ss";
	static final String C_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";
	static final String C_TIMEZONE_GMT = "GMT";
	
	/**
	 * Initialize the values corresponding to the type identifiers.
	 */
	static final String C_TYPE_NAME_DATE = "Date";
	static final String C_TYPE_NAME_DECIMAL = "Decimal";
	static final String C_TYPE_NAME_DOUBLE = "Double";
	static final String C_TYPE_NAME_LONG = "Long";
	static final String C_TYPE_NAME_RAW = "Raw";
	static final String C_TYPE_NAME_STRING = "String";
	static final String C_TYPE_NAME_TIME = "Time";
	static final String C_TYPE_NAME_TIMESTAMP = "Timestamp";
	static final String C_TYPE_NAME_UNKNOWN = "Unknown";
	/**
	 * {0} is filled in by format(String, String).
	 */
	static final String C_TYPE_NAME_UNEXPECTED = "Unexpected ({0})";

	/**
	 * Initialize the values corresponding to the SQL type identifiers.
	 */
	static final String C_SQL_TYPE_NAME_BIGINT = "BigInt";
	static final String C_SQL_TYPE_NAME_BINARY = "Binary";
	static final String C_SQL_TYPE_NAME_BIT = "Bit";
	static final String C_SQL_TYPE_NAME_CHAR = "Char";
	static final String C_SQL_TYPE_NAME_DATE = "Date";
	static final String C_SQL_TYPE_NAME_DECIMAL = "Decimal";
	static final String C_SQL_TYPE_NAME_DOUBLE = "Double";
	static final String C_SQL_TYPE_NAME_FLOAT = "Float";
	static final String C_SQL_TYPE_NAME_INTEGER = "Integer";
	static final String C_SQL_TYPE_NAME_LONGVARBINARY = "LongVarBinary";
	static final String C_SQL_TYPE_NAME_LONGVARCHAR = "LongVarChar";
	static final String C_SQL_TYPE_NAME_NUMERIC = "Numeric";
	static final String C_SQL_TYPE_NAME_REAL = "Real";
	static final String C_SQL_TYPE_NAME_SMALLINT = "SmallInt";
	static final String C_SQL_TYPE_NAME_TIME = "Time";
	static final String C_SQL_TYPE_NAME_TIMESTAMP = "Timestamp";
	static final String C_SQL_TYPE_NAME_TINYINT = "TinyInt";
	static final String C_SQL_TYPE_NAME_UNKNOWN = "Unknown";
	static final String C_SQL_TYPE_NAME_VARBINARY = "VarBinary";
	static final String C_SQL_TYPE_NAME_VARCHAR = "VarChar";
	static final String C_SQL_TYPE_NAME_WCHAR = "NChar";
	static final String C_SQL_TYPE_NAME_WLONGVARCHAR = "LongNVarChar";
	static final String C_SQL_TYPE_NAME_WVARCHAR = "NVarChar";
	static final String C_SQL_TYPE_NAME_UNEXPECTED = "Unexpected ({0})";

	/**
     * Default value to be returned when no resource bundle is available.
     */
    private static final String DEFAULT_VALUE = "";

	/**
	 * Character used to separate package names.
	 */
	static private final char PACKAGE_SEPARATOR = '.';

	/**
     * Returns a text value corresponding to the specified key.
     * If no resource bundle is loaded, an empty string is returned.
	 * 
	 * @param	key The identifier of the text to find.
	 * @return	The value corresponding to the specified key.
     */
	static final String getValue(String key) {
        try {
            // A null bundle, or a null key, yields the empty string. A key missing from a loaded
            // bundle throws MissingResourceException, which is not caught here.
            return resourceBundle.getString(key);
		}
        catch (NullPointerException eNullPointer) {
            return DEFAULT_VALUE;
        }
	}

	/**
	 * Returns the bundle with the given base name in a specific package.
	 * 
	 * @param	resourcePackage		Package containing the resource bundle
	 * @param	resourceBundleName	Resource file base name of the resource
	 *								bundle
	 * @return	Resource bundle object if it can be found;
	 *			<code>null</code> otherwise.
	 * @exception	NullPointerException if the package is null
	 */
    private static final ResourceBundle getBundle(Package resourcePackage, 
                         String resourceBundleName) {
    
        // Prefix the bundle name with the package name, if any.
        String packageName = resourcePackage.getName();
        // The default package has an empty name and adds no prefix. Example: package a.b and name
        // Msgs give "a.b.Msgs".
        if (packageName.length() > 0) {
            resourceBundleName = packageName + PACKAGE_SEPARATOR 
                + resourceBundleName;
        }
        
        try {
            return ResourceBundle.getBundle(resourceBundleName);
        } catch (MissingResourceException eMissingResource) {
            // A missing bundle is reported on standard error, and null is returned instead of an
            // exception.
            System.err.println(eMissingResource.getMessage());
            System.err.println(resourceBundleName);
        }
        return null;
    }

	/**
	 * Formats a message containing only one placeholder ({0}).
	 * 
	 * @param	pattern		The message pattern.
	 * @param	argument	The value to insert.
	 * @return	The formatted message.
	 * @see		java.text.MessageFormat
	 */
	static String format(String pattern, String argument) {
		// A null argument is formatted by MessageFormat as the text "null".
		return format(pattern, new Object[]{ argument });
	}

	/**
	 * Formats a message.
	 * 
	 * @param	pattern		The message pattern.
	 * @param	arguments	The values to insert.
	 * @return	The formatted message.
	 * @see		java.text.MessageFormat
	 */
	static String format(String pattern, Object[] arguments) {
		// MessageFormat treats single quotes as escapes, so a literal apostrophe in a pattern must
		// be doubled.
		return MessageFormat.format(pattern, arguments);
	}

	/**
	 * Formats a message containing only one placeholder ({0}) to display the stack trace of
	 * a throwable.
	 * 
	 * @param	pattern		The message pattern.
	 * @param	argument	The throwable.
	 * @return	The formatted message.
	 * @see		java.text.MessageFormat
	 */
	static String format(String pattern, Throwable argument) {
		StringWriter s = new StringWriter();
		// The full stack trace is passed as the argument, so braces inside it are not parsed as
		// placeholders.
		argument.printStackTrace(new PrintWriter(s));
		return format(pattern, s.toString());
	}
    
    private static final ResourceBundle getResourceBundle(String resourceBundleName) {
        // The bundle name is resolved in this class's own package.
        return getBundle(Resources.class.getPackage(), resourceBundleName);
    }
}
