package com.zalbemex.jds;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * StageFactory manages the run time behavior of a stage: it loads the user
 * stage implementation and forwards initialization, processing and
 * termination calls to it.
 */
class StageFactory extends NativeFactory
{
	private InternalStage _internalStage = null;

	private Stage _stage = null;

	private boolean _initialized = false;

	private boolean _terminated = false;

	private ClassLoader _classLoader = null;

	protected StageFactory(byte[] nativeContext,
						   String[] localClassPath)
	{
		super(nativeContext, localClassPath);
	}

	/**
	 * Instantiate and initialize the stage implementation of a reference
	 * lookup stage.
	 *
	 * @param implementationClassName The name of the stage
	 *        implementation class to be instantiated
	 * @param referenceLinkIndex The integer identifier for the reference link.
	 *
	 * @throws ClassCastException The implementation class is of an unsupported type
	 * @throws ClassNotFoundException failed to find a particular class
	 */
	protected void initializeLookup(String implementationClassName,
									int referenceLinkIndex)
				throws ClassCastException, ClassNotFoundException,
				IllegalAccessException, InstantiationException, Throwable
	{
		// Both link flags set marks a reference link, so linkIndex is read as a reference link
		// index.
		initializeStage(implementationClassName, false, false, referenceLinkIndex, true, true);
	}

	/**
	 * Instantiate and initialize the stage implementation of a source stage.
	 *
	 * @param implementationClassName The name of the stage
	 *        implementation class to be instantiated
	 * @param outputLinkIndex The integer identifier for the output link.
	 *
	 * @throws ClassCastException The implementation class is of an unsupported type
	 * @throws ClassNotFoundException failed to find a particular class
	 */
	protected void initializeSource(String implementationClassName,
									int outputLinkIndex)
				throws ClassCastException, ClassNotFoundException,
				IllegalAccessException, InstantiationException, Throwable
	{
		initializeStage(implementationClassName, false, false, outputLinkIndex, false, true);
	}

	/**
	 * Instantiate and initialize the stage implementation of a target stage.
	 *
	 * @param implementationClassName The name of the stage
	 *        implementation class to be instantiated
	 * @param inputLinkIndex The integer identifier for the input link.
	 *
	 * @throws ClassCastException The implementation class is of an unsupported type
	 * @throws ClassNotFoundException failed to find a particular class
	 */
	protected void initializeTarget(String implementationClassName,
									int inputLinkIndex)
				throws ClassCastException, ClassNotFoundException,
				IllegalAccessException, InstantiationException, Throwable
	{
		initializeStage(implementationClassName, false, false, inputLinkIndex, true, false);
	}

	/**
	 * Instantiate and initialize the stage implementation of a transformer
	 * stage.
	 *
	 * @param implementationClassName The name of the stage
	 *        implementation class to be instantiated
	 *
	 * @throws ClassCastException The implementation class is of an unsupported type
	 * @throws ClassNotFoundException failed to find a particular class
	 */
	protected void initializeTransformer(String implementationClassName)
				throws ClassCastException, ClassNotFoundException,
				IllegalAccessException, InstantiationException, Throwable
	{
		// Transformers allow multiple input and output rows; -1 is never used because neither link
		// flag is set.
		initializeStage(implementationClassName, true, true, -1, false, false);
	}

	/**
	 * Upon normal completion of a reference lookup stage, calls the
	 * <code>Stage</code> instance's
	 * <code>terminate()</code> method.
	 *
	 * @see Stage#terminate()
	 * @param referenceLinkIndex The integer identifier for the reference link.
	 */
	protected void terminateLookup(int referenceLinkIndex) throws Throwable
	{
		terminateStage();
	}

	/**
	 * In the case of abnormal termination of a reference lookup stage, calls
	 * the <code>Stage</code> instance's
	 * <code>abort()</code> method.
	 *
	 * @see Stage#abort()
	 * @param referenceLinkIndex The integer identifier for the reference link.
	 */
	protected void abortLookup(int referenceLinkIndex) throws Throwable
	{
		abortStage();
	}

	/**
	 * Upon normal completion of a source stage, calls the
	 * <code>Stage</code> instance's
	 * <code>terminate()</code> method.
	 *
	 * @see Stage#terminate()
	 * @param outputLinkIndex The integer identifier for the output link.
	 */
	protected void terminateSource(int outputLinkIndex) throws Throwable
	{
		terminateStage();
	}

	/**
	 * In the case of abnormal termination of a source stage, calls the
	 * <code>Stage</code> instance's
	 * <code>abort()</code> method.
	 *
	 * @see Stage#abort()
	 * @param outputLinkIndex The integer identifier for the output link.
	 */
	protected void abortSource(int outputLinkIndex) throws Throwable
	{
		abortStage();
	}

	/**
	 * Upon normal completion of a target stage, calls the
	 * <code>Stage</code> instance's
	 * <code>terminate()</code> method.
	 *
	 * @see Stage#terminate()
	 * @param inputLinkIndex The integer identifier for the input link.
	 */
	protected void terminateTarget(int inputLinkIndex) throws Throwable
	{
		terminateStage();
	}

	/**
	 * In the case of abnormal termination of a target stage, calls the
	 * <code>Stage</code> instance's
	 * <code>abort()</code> method.
	 *
	 * @see Stage#abort()
	 * @param inputLinkIndex The integer identifier for the input link.
	 */
	protected void abortTarget(int inputLinkIndex) throws Throwable
	{
		abortStage();
	}

	/**
	 * Upon normal completion of a transformer stage, calls the
	 * <code>Stage</code> instance's
	 * <code>terminate()</code> method.
	 *
	 * @see Stage#terminate()
	 */
	protected void terminateTransformer() throws Throwable
	{
		terminateStage();
	}

	/**
	 * In the case of abnormal termination of a transformer stage, calls the
	 * <code>Stage</code> instance's
	 * <code>abort()</code> method.
	 *
	 * @see Stage#abort()
	 */
	protected void abortTransformer() throws Throwable
	{
		abortStage();
	}

	/**
	 * Calls the target stage's
	 * <code>process()</code> with the flushing flag as
	 * <code>true</code>.
	 *
	 * @see Stage#process()
	 * @param inputLinkIndex The integer identifier for the input link.
	 */
	protected void flushTarget(int inputLinkIndex) throws Throwable
	{
		// The only path that calls process() with flushing on.
		runStage(true);
	}

	/**
	 * Calls the reference lookup stage's
	 * <code>process()</code> with the flushing flag as
	 * <code>false</code>.
	 *
	 * @see Stage#process()
	 * @param referenceLinkIndex The integer identifier for the reference link.
	 * @return The output status returned from the stage's
	 *      <code>process()</code> method call.
	 */
	protected int runLookup(int referenceLinkIndex) throws Throwable
	{
		return runStage(false);
	}

	/**
	 * Calls the source stage's
	 * <code>process()</code> with the flushing flag as
	 * <code>false</code>.
	 *
	 * @see Stage#process()
	 * @param outputLinkIndex The integer identifier for the output link.
	 * @return The output status returned from the stage's
	 *      <code>process()</code> method call.
	 */
	protected int runSource(int outputLinkIndex) throws Throwable
	{
		return runStage(false);
	}

	/**
	 * Calls the target stage's
	 * <code>process()</code> with the flushing flag as
	 * <code>false</code>.
	 *
	 * @see Stage#process()
	 * @param inputLinkIndex The integer identifier for the input link.
	 */
	protected void runTarget(int inputLinkIndex) throws Throwable
	{
		runStage(false);
	}

	/**
	 * Calls the transformer stage's
	 * <code>process()</code> with the flushing flag as
	 * <code>false</code>.
	 *
	 * @see Stage#process()
	 */
	protected void runTransformer() throws Throwable
	{
		runStage(false);
	}

	protected void initializeStage(String implementationClassName,
									boolean multipleInputRowsSupported,
									boolean multipleOutputRowsSupported,
									int linkIndex,
									boolean inputLink,
									boolean outputLink)
				throws ClassCastException, ClassNotFoundException,
				IllegalAccessException, InstantiationException, Throwable
	{
		// The flag is set before the try, so a second call is a no-op even when the first one
		// threw; a failed initialization is never retried.
		if (_initialized)
			return;
		_initialized = true;
		try
		{
			Class implementationClass = getImplementationClass(implementationClassName);
			// The instance is created before its type is checked, so the class needs an accessible
			// no-argument constructor; a class that is neither a Stage nor an InternalStage fails
			// with ClassCastException in the else branch.
			Object implementation = implementationClass.newInstance();
			if (Stage.class.isAssignableFrom(implementationClass))
			{
				_internalStage = new InternalStage();
				_stage = (Stage) implementation;
			}else
			{
				_internalStage = (InternalStage) implementation;
				_stage = null;
			}
			_internalStage.setup(this, multipleInputRowsSupported, multipleOutputRowsSupported);
			if (_stage == null)
			{
				_internalStage.initialize();
			}else
			{
				// The InternalStage setup must come first: it fills in the default links, and the
				// link-specific call below then replaces one of them.
				_stage.setup(_internalStage);
				// input and output together denote a reference link
				if (inputLink)
				{
					if (outputLink)
						_stage.setup(_internalStage.getReferenceLink(linkIndex));
					else
						_stage.setup(_internalStage.getInputLink(linkIndex));
				}else if (outputLink)
				{
					_stage.setup(_internalStage.getOutputLink(linkIndex));
				}
				_stage.initialize();
			}
		}catch (Throwable t)
		{
			logStackTrace(t, getLog());
			throw t;
		}
	}

	protected void terminateStage() throws Throwable
	{
		if (_terminated)
			return;
		// Terminate and abort share this flag, so whichever runs first wins and the other becomes
		// a no-op.
		_terminated = true;
		// The multiple row count is reset before terminate or abort, as runStage does before each
		// process() call.
		_internalStage.resetMultipleRowCount();
		try
		{
			if (_stage == null)
				_internalStage.terminate();
			else
				_stage.terminate();
		}catch (Throwable t)
		{
			logStackTrace(t, getLog());
			throw t;
		}
	}

	protected void abortStage() throws Throwable
	{
		if (_terminated)
			return;
		_terminated = true;
		_internalStage.resetMultipleRowCount();
		try
		{
			if (_stage == null)
				_internalStage.abort();
			else
				_stage.abort();
		}catch (Throwable t)
		{
			logStackTrace(t, getLog());
			throw t;
		}
	}

	protected int runStage(boolean flushing) throws Throwable
	{
		int status;
		// The flush flag and row count are set on every call, so a flush state never carries over
		// into the next regular run.
		_internalStage.setFlushing(flushing);
		_internalStage.resetMultipleRowCount();
		try
		{
			if (_stage == null)
				status = _internalStage.process();
			else
				status = _stage.process();
		}catch (Throwable t)
		{
			// A LinkNotReadyException is not treated as an error here: it becomes
			// OUTPUT_STATUS_NOT_READY without logging. Any other throwable is logged and rethrown.
			if (t instanceof LinkNotReadyException)
				status = Stage.OUTPUT_STATUS_NOT_READY;
			else
			{
				logStackTrace(t, getLog());
				throw t;
			}
		}
		return status;
	}

	private void logStackTrace(Throwable t, Log log)
	{
		// Logged whenever there is a log, so failures in class loading or instantiation show too.
		if (log != null)
		{
			Writer writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			t.printStackTrace(printWriter);
			printWriter.flush();
			printWriter.close();
			log.fatal(writer.toString());
		}
	}

	private Class getImplementationClass(String implementationClassName) throws ClassNotFoundException, SecurityException
	{
		Class implementationClass;
		// The class loader is built on first use and reused for later loads. Its parent is this
		// class's loader, and it is also set as the thread's context loader so code loading
		// through the context loader sees the local class path.
		if (_classLoader == null)
		{
			URL[] urls = buildLocalClassPathURLs();
			if (getLog() instanceof InternalLog && ((InternalLog)getLog()).isDebugOn())
			{
				StringBuffer buffer = new StringBuffer("StageFactory: classpath");
				// A null URL array counts as an empty class path here.
				int cnt = (urls == null ? 0 : urls.length);
				for (int i = 0; i < cnt; i++)
					buffer.append(System.getProperty("line.separator")).append(urls[i]);
				getLog().info(buffer.toString());
			}
			_classLoader = new URLClassLoader(urls, this.getClass().getClassLoader());
			Thread.currentThread().setContextClassLoader(_classLoader);
		}
		// A null or empty name falls back to the base Stage, whose methods only delegate to the
		// InternalStage.
		if (implementationClassName == null || implementationClassName.length() == 0)
			implementationClass = Stage.class;
		else
			implementationClass = _classLoader.loadClass(implementationClassName);
		return implementationClass;
	}
}
