package com.zalbemex.jds;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Factory class giving access to the native context, the log and the local
 * class paths of a stage.
 * 
 * @see Stage
 * @see InternalStage
 */
class NativeFactory {
	/**
	 * Log instance, initialized by calling <code>createLog()</code>.
	 */
	private Log _log = null;

	/**
	 * References to native objects initialized by the kernel.
	 */
	private byte[] _nativeContext;

	/**
	 * Class paths where Java packages and Java-based stages are located.
	 */
	private String[] _localClassPath;
	
	/**
	 * Constructor.
	 *
	 * @param	nativeContext	References to native objects initialized by the kernel during
	 *							stage initialization.
	 * @param	localClassPath	Class paths where Java packages including user class libraries
	 *							and Java-based stages are located.
	 */
	protected NativeFactory(byte[] nativeContext, String[] localClassPath) {
		_nativeContext = nativeContext;
		_localClassPath = localClassPath;
	}

	/**
	 * Creates a log instance of the specified class with the specified debug and trace
	 * switches. If the classname is null or empty, a default implementation will be used.
	 * 
	 * @param	logClassName	Class name of the log facility object.
     * @param	debugOn			if debug switch on or off
     * @param	traceOn			if trace switch on or off
	 */
	protected void createLog(String logClassName, boolean debugOn, boolean traceOn) 
	throws ClassCastException, ClassNotFoundException, ExceptionInInitializerError, 
	IllegalAccessException, IllegalArgumentException, InstantiationException, 
	InvocationTargetException, NoSuchMethodException, SecurityException {
	
		// If no class name is specified, use the internal implementation.
		if ((logClassName == null) || (logClassName.length() == 0)) {
			// A null or empty name selects InternalLog, which is given this factory so it can
			// reach the native context.
			_log = new InternalLog(debugOn, traceOn);
			((InternalLog) _log).setNativeFactory(this);
		}
		
		else {
			// The class must be visible to this class's loader and have a public constructor
			// taking (debug, trace) as two booleans. Otherwise NoSuchMethodException is thrown.
			Class logClass = this.getClass().getClassLoader().loadClass(logClassName);
			Constructor constructor = logClass.getConstructor(
					new Class[]{boolean.class, boolean.class});
		    // Throws ClassCastException if the loaded class does not implement Log.
		    _log = (Log) constructor.newInstance(
		    	new Object[] {new Boolean(debugOn), new Boolean(traceOn)});
		}
	}

	/**
	 * Returns the reporting facility object initialized by calling <code>createLog()</code>.
	 * 
	 * @return		Log instance
	 */
	Log getLog() {
		// Null until createLog has been called.
		return _log;
	}

	/**
	 * Returns an array of references to native objects initialized by the kernel
	 * during stage initialization.
	 * These values will be used by the native layer methods to retrieve instances
	 * of all native objects.
	 * 
	 * @return		Array of references to native objects.
	 */
	byte[] getNativeContext() {
		return _nativeContext;
	}

	/**
	 * Returns an array of string containing the class paths where Java packages
	 * including user class libraries and Java-based stages are located.
	 * 
	 * @return		Array of string.
	 */
	String[] getLocalClassPath() {
		return _localClassPath;
	}

	/**
	 * Returns an array of URL objects based on the local class paths. Each entry
	 * is split on the path separator. Entries that can't be converted to an URL
	 * are logged as a warning and skipped.
	 * 
	 * @return		Array of URL objects.
	 */
	URL[] buildLocalClassPathURLs() {
		// Semicolon on Windows, colon on most other systems.
		String pathSeparator = System.getProperty("path.separator");
	
		int count = (_localClassPath == null) ? 0 : _localClassPath.length;

		ArrayList paths = new ArrayList();
		String path;
		String token;
		StringTokenizer tokenizer;
		File file;
		URL url;

		for (int index = 0; index < count; index++) {
			path = _localClassPath[index];
		
			if ((path != null) && (path.length() > 0)) {
				
				// StringTokenizer skips empty tokens. Example: "a.jar::lib" on Unix yields "a.jar"
				// and "lib".
				tokenizer = new StringTokenizer(path, pathSeparator);
			
				while (tokenizer.hasMoreTokens()) {
					
					token = tokenizer.nextToken();
		
					if ((token != null) && (token.length() > 0)) {
						file = new File(token);
				
						try {
							url = file.toURL();
							paths.add(url);
						}
						catch (MalformedURLException eMalformedURL) {
							// Requires createLog to have been called first. The bad entry is left
							// out and the rest are kept.
							_log.warn(eMalformedURL.getMessage());
						}
					}
				}
			}
		}
		
		// Gives an empty array when there are no usable paths.
		return (URL[]) paths.toArray(new URL[paths.size()]);

	}
}
