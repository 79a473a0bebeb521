package com.zalbemex.jds;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Log implementation that forwards messages to the native stage.
 */
class InternalLog implements Log {

    public static final int NONE_PRIORITY = -1;

    public static final int DEBUG_PRIORITY = 0;

    public static final int TRACE_PRIORITY = 1;

    public static final int INFO_PRIORITY = 2;

    public static final int WARN_PRIORITY = 3;

    public static final int ERROR_PRIORITY = 4;

    public static final int FATAL_PRIORITY = 5;

    /**
     * Must be set through setNativeFactory before any enabled priority is logged; otherwise
     * logging throws a NullPointerException. Disabled debug and trace messages never touch it.
     */
    private NativeFactory _nativeFactory;
        
    /**
     * Constructs a default Log
     */
		public InternalLog() {
		    // Debug and trace start off.
		    this(false, false);
		}

    /**
     * Constructs a Log with debug and trace settings.
     */
		public InternalLog(boolean _debugOn, boolean _traceOn) {
		    // cache debug/trace as fast path
		    this._debugOn = _debugOn;
				this._traceOn = _traceOn;
		    
				// info warn error out (runtime all on)
				_infoOn = true;
				_warnOn = true;
				_errorOn = true;
				_fatalOn = true;
		}

    /**
     * Returns debug on/off setting.
     */
    public final boolean isDebugOn() {
        return _debugOn;
    }

    /**
     * Returns trace on/off setting.
     */
    public final boolean isTraceOn() {
        return _traceOn;
    }

    /**
     * Returns info on/off setting.
     * Always on.
     */
    public final boolean isInfoOn() {
        return _infoOn;
    }

    /**
     * Returns warn on/off setting.
     * Always on.
     */
    public final boolean isWarnOn() {
        return _warnOn;
    }

    /**
     * Returns error on/off setting.
     * always on.
     */
    public final boolean isErrorOn() {
        return _errorOn;
    }

    /**
     * Returns fatal on/off setting.
     * Always on.
     */
    public final boolean isFatalOn() {
        return _fatalOn;
    }

    /**
     * Log a message with fatal severity.
     */
    public void fatal(String message) {
        log(FATAL_PRIORITY, message);
    }
    
    /**
     * Log an exceptional (e.g., fatal) system error.
     * Usage: catch(Throwable throwable) { lib.fatal(throwable); }
     * @see #toString(Throwable throwable)
     */
    public void fatal(Throwable t) {
        log(FATAL_PRIORITY, t);
    }

    /**
     * Log a message with error severity.
     */
    public void error(String message) {
        log(ERROR_PRIORITY, message);
    }

    /**
     * Log an exception (e.g., for catch block when no rethrow).
     * @see #toString(Throwable throwable)
     */
    public void error(Throwable t) {
        log(ERROR_PRIORITY, t);
    }

    /**
     * Log a message with warn severity.
     */
    public void warn(String message) {
        log(WARN_PRIORITY, message);
    }

    /**
     * Log a warning.
     * @see #toString(Throwable throwable)
     */
    public void warn(Throwable t) {
        log(WARN_PRIORITY, t);
    }

    /**
     * Log a message with info severity.
     */
    public void info(String message) {
        log(INFO_PRIORITY, message);
    }

    /**
     * Log a message with trace severity.
     */
    public final void trace(String message) {
        log(TRACE_PRIORITY, message);
    }
    
    /**
     * Log a message with debug severity.
     */
    public final void debug(String message) {
        log(DEBUG_PRIORITY, message);
    }
    
    /**
     * No source location or system status is sent for plain messages.
     */
    public void log(int priority, String message) {
        log(priority, message, null, null);
    }
    
    public void log(int priority, Throwable t) {
        // The throwable is flattened to its message plus stack trace before the priority check, so
        // the text is built even when the level is off.
        log(priority, toString(t), null, null);
    }
    
    public void log(int priority, String message, String sourceLocation, String systemStatus) {
        // NONE_PRIORITY and any other unlisted value fall through to the default and are dropped
        // without an error.
        switch (priority) {
        case DEBUG_PRIORITY:
            if (_debugOn) {
                debug(_nativeFactory.getNativeContext(), message, sourceLocation, systemStatus);
            }
            break;
        case TRACE_PRIORITY:
            if (_traceOn) {
                trace(_nativeFactory.getNativeContext(), message, sourceLocation, systemStatus);
            }
            break;
        case INFO_PRIORITY:
            if (_infoOn) {
                info(_nativeFactory.getNativeContext(), message, sourceLocation, systemStatus);
            }
            break;
        case WARN_PRIORITY:
            if (_warnOn) {
                warn(_nativeFactory.getNativeContext(), message, sourceLocation, systemStatus);
            }
            break;
        case ERROR_PRIORITY:
            if (_errorOn) {
                error(_nativeFactory.getNativeContext(), message, sourceLocation, systemStatus);
            }
            break;
        case FATAL_PRIORITY:
            if (_fatalOn) {
                fatal(_nativeFactory.getNativeContext(), message, sourceLocation, systemStatus);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Converts a Throwable to a String representation 
     * (i.e., StringWriter/PrintWriter)
     */
		public static final String toString(Throwable t) {
				// The first line is the localized message, printed as "null" when the throwable
				// has none, followed by the full stack trace.
				Writer writer = new StringWriter();
				PrintWriter printer = new PrintWriter(writer);
				printer.println(t.getLocalizedMessage());
				t.printStackTrace(printer);
				printer.flush();
				// Closing a StringWriter has no effect, so its text can still be read afterwards.
				printer.close();
				return writer.toString();
		}
		
		private boolean _debugOn;
		private boolean _traceOn;
		private boolean _infoOn;
		private boolean _warnOn;
		private boolean _errorOn;
		private boolean _fatalOn;
    
		public final void setNativeFactory(NativeFactory nativeFactory) {
		    _nativeFactory = nativeFactory;
		}

    private static native void debug(byte[] nativeContext, String message, String sourceLocation, String systemStatus);

    private static native void trace(byte[] nativeContext, String message, String sourceLocation, String systemStatus);

    private static native void info(byte[] nativeContext, String message, String sourceLocation, String systemStatus);

    private static native void warn(byte[] nativeContext, String message, String sourceLocation, String systemStatus);

    private static native void error(byte[] nativeContext, String message, String sourceLocation, String systemStatus);

    private static native void fatal(byte[] nativeContext, String message, String sourceLocation, String systemStatus);
}
