package com.zalbemex.jds;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Internal base-class that must not be directly inherited from by end-users.
 * 
 * @see	Stage
 */
class InternalStage extends LinkCollection {
	/**
	 * Counter of the rows consumed or produced, shown when tracing.
	 */
	private int _invocationCounter = 0;

	/**
	 * NativeFactory instance required for retrieving all objects attached to the stage (link,
	 * column, log, properties, etc) from the attached native object.
	 * This object is initialized by calling the setup method before the stage is used.
	 */
	private NativeFactory _nativeFactory = null;

	/**
	 * Internal flag indicating whether the stage is currently being flushed.
	 * When this flag is set, the readRow method of a reference link returns a null row.
	 */
	private boolean _flushing;
	
	/**
	 * Public constructor.
	 */
	public InternalStage() {
		_inputLinks = null;
		_outputLinks = null;
		_referenceLinks = null;
		_flushing = false;
	}

	/**
     * Override this method to initialize the stage before data processing.
     */
	public void initialize() {
	}
	
	/**
     * Override this method to terminate the stage.
     */
	public void terminate() {
	}
	
	/**
     * Override this method to be called when the process has been aborted.
     */
	public void abort() {
	}
	
	/**
     * Override this method to flush the stage.
     */
	public void flush() {
	}

	/**
     * Process the current zone of rows.
     *
     * @return  process status
     */
	public int process() {
		// Status values: 0 = error, 1 = ready, 2 = not ready, 3 = end of data.
		// If the stage has input or reference links, read one row from each of them.
		// A ready or not ready result is reported as not ready; an error throws.
		
		if (getInputLinkCount() > 0 || getReferenceLinkCount() > 0) {
			// Returns 0 only on error. Input links are read before reference links, one row from
			// each.
			int inputStatus = consumeRows();
			switch (inputStatus) {
			// If any link gave a row or any link is waiting, report not ready so the stage is
			// called again.
			case InputLink.INPUT_STATUS_READY:
			case InputLink.INPUT_STATUS_NOT_READY:
				return Stage.OUTPUT_STATUS_NOT_READY;
				
			// Only when every input and reference link has reached end of data does control fall
			// through to return 3.
			case InputLink.INPUT_STATUS_END_OF_DATA:
				break;
			
			default:
				// Status 0 is raised as an exception, so process itself never returns 0.
				throw new LinkErrorException();
			}
		}
		
		// If the stage only has output links, produce output rows.
		
		else if (getOutputLinkCount() > 0) {
			// Reached only when there are no input and no reference links. A stage with reference
			// links always takes the consume branch.
			produceRows();
		}
		
		// Stages with only output links report end of data after a single pass.
		return Stage.OUTPUT_STATUS_END_OF_DATA;
	}
	
	/**
	 * Returns the <code>Log</code> instance currently used for logging messages sent to the
	 * reporting facility.
	 * 
	 * @return		The <code>Log</code> instance.
	 */
	public final Log getLog() {
		return _nativeFactory.getLog();
	}
	
	/**
	 * Returns the current value of a property attached to this stage.
	 * 
	 * @param		propertyName	The name of the property to read.
	 * @return						The value of the property.
	 */
	public final String getProperty(String propertyName) {
		return getProperty(_nativeFactory.getNativeContext(), propertyName);
	}

	/**
	 * Returns a string containing the user properties attached to this stage.
	 * 
	 * @return						This stage's user properties.
	 */
	public String getUserProperties() {
		return getUserProperties(_nativeFactory.getNativeContext());
	}

	/**
	 * Returns <code>true</code> if the job has been stopped or <code>false</code> otherwise.
	 * 
	 * @return	<code>true</code> if the job has been stopped or <code>false</code> otherwise
	 */
	public boolean isJobStopped() {
		return isJobStopped(_nativeFactory.getNativeContext());
	}

	/* This method is only visible within this package (intentionnally left undocumented). */
	
	void setup(
		NativeFactory nativeFactory,
		boolean multipleInputRowsSupported,
		boolean multipleOutputRowsSupported) {
		
		// Must be assigned before the native count calls below, which read its context. getLog,
		// getProperty and the other getters dereference it, so they cannot be used before setup.
		_nativeFactory = nativeFactory;
		
		int linkCount = getInputLinkCount(_nativeFactory.getNativeContext());
		
		// A count of zero leaves the array null, and the LinkCollection counts treat null as zero
		// links.
		if (linkCount > 0) {
			_inputLinks = new InputLink[linkCount];
			
			for (int linkNumber = 0; linkNumber < linkCount; linkNumber++) {
				_inputLinks[linkNumber] = new InputLink(
					this,
					linkNumber,
					multipleInputRowsSupported);
				// Each link is set up right after it is built, with this stage as its owner.
				_inputLinks[linkNumber].setup();
			}
		}
		
		linkCount = getOutputLinkCount(_nativeFactory.getNativeContext());
		
		if (linkCount > 0) {
			_outputLinks = new OutputLink[linkCount];
			
			for (int linkNumber = 0; linkNumber < linkCount; linkNumber++) {
				_outputLinks[linkNumber] = new OutputLink(
					this,
					linkNumber,
					multipleOutputRowsSupported);
				_outputLinks[linkNumber].setup();
			}
		}
		
		linkCount = getReferenceLinkCount(_nativeFactory.getNativeContext());

		if (linkCount > 0) {
			_referenceLinks = new ReferenceLink[linkCount];

			for (int linkNumber = 0; linkNumber < linkCount; linkNumber++) {
				// Reference links both read and write, so they take both row flags.
				_referenceLinks[linkNumber] = new ReferenceLink(
					this,
					linkNumber,
					multipleInputRowsSupported,
					multipleOutputRowsSupported);
				_referenceLinks[linkNumber].setup();
			}
		}
	}
	
	/**
	 * Attempts to read one row from each input link and each reference link.
	 * 
	 * @return				1 (ready), 2 (not ready), 3 (end of data) or 0 (error).
	 */
	private int consumeRows() {
		int inputStatus = consumeRows(_inputLinks);
		// An input error returns at once, and the reference links are not read in this pass.
		if (inputStatus == InputLink.INPUT_STATUS_LINK_ERROR) return InputLink.INPUT_STATUS_LINK_ERROR;
		
		int referenceStatus = consumeRows(_referenceLinks);
		if (referenceStatus == InputLink.INPUT_STATUS_LINK_ERROR) return InputLink.INPUT_STATUS_LINK_ERROR;
		
		// Ready wins over not ready, which wins over end of data. Example: input 3 and reference 2
		// gives 2.
		return (inputStatus == InputLink.INPUT_STATUS_READY || referenceStatus == InputLink.INPUT_STATUS_READY)
			? InputLink.INPUT_STATUS_READY
			: (
				(inputStatus == InputLink.INPUT_STATUS_NOT_READY || referenceStatus == InputLink.INPUT_STATUS_NOT_READY)
				? InputLink.INPUT_STATUS_NOT_READY
				: InputLink.INPUT_STATUS_END_OF_DATA
			);
	}
	
	/**
	 * Attempts to read one row from each link of the specified link array.
	 * 
	 * @return				1 (ready), 2 (not ready), 3 (end of data) or 0 (error).
	 */
	private int consumeRows(Link[] links) throws LinkErrorException {
		int rowsConsumed = 0;
		boolean linkNotReady = false;
		// A null array counts as no links, which yields 3.
		int linkCount = (links == null) ? 0 : links.length;

		for (int linkNumber = 0; linkNumber < linkCount; linkNumber++) {
			int inputStatus = consumeRow(links[linkNumber]);
			
			switch (inputStatus) {
			case InputLink.INPUT_STATUS_READY:
				rowsConsumed++;
				break;

			case InputLink.INPUT_STATUS_NOT_READY:
				linkNotReady = true;
				break;

			case InputLink.INPUT_STATUS_END_OF_DATA:
				break;

			default:
				// The first error stops the loop, and the later links are not read in this pass.
				return InputLink.INPUT_STATUS_LINK_ERROR;
			}
		}

		// Example: links returning 3, 2, 1 give 1. Links returning 3, 2, 3 give 2.
		return (rowsConsumed > 0)
			? InputLink.INPUT_STATUS_READY
			: (linkNotReady ? InputLink.INPUT_STATUS_NOT_READY : InputLink.INPUT_STATUS_END_OF_DATA);
	}

	/**
	 * Attempts to read an input row from the specified link.
	 * 
	 * @param	link		The link to read a row from.
	 * @return				1 (ready), 2 (not ready), 3 (end of data) or 0 (error).
	 */
	private int consumeRow(Link link) {
		Row row;
		int inputStatus;

		// Counts every read attempt, including not ready and errors.
		_invocationCounter++;

		try {
			row = link.readRow();
			// A null row from readRow means end of data.
			inputStatus = (row == null) ? InputLink.INPUT_STATUS_END_OF_DATA : InputLink.INPUT_STATUS_READY;
		}
		catch (LinkNotReadyException eLinkNotReady) {
			row = null;
			inputStatus = InputLink.INPUT_STATUS_NOT_READY;
		}
		catch (LinkErrorException eLinkError) {
			row = null;
			inputStatus = InputLink.INPUT_STATUS_LINK_ERROR;
		}

        if (getLog().isTraceOn()) {
            Writer writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            
            printWriter.print("Stage.process #" + Integer.toString(_invocationCounter));
            
			switch (inputStatus) {
			case InputLink.INPUT_STATUS_READY:
				Object value;					
				// Assumes every row returned by a link is an InternalRow.
				Object[] values = ((InternalRow) row).getValues();
				 
				printWriter.println();
				int columnCount = (values == null) ? 0 : values.length;

				for (int columnNumber = 0; columnNumber < columnCount; columnNumber++) {
					value = values[columnNumber];
					if (value != null) {
						printWriter.println(
							(value instanceof byte[])
								? new String((byte[]) value)
								: value.toString());
					}
				}
				
				break;

			case InputLink.INPUT_STATUS_NOT_READY:
				printWriter.println(" link not ready");
				break;
				
			case InputLink.INPUT_STATUS_END_OF_DATA:
				printWriter.println(" link end of data");
				break;

			default:
				printWriter.println(" link error");
				break;
			}
			
			printWriter.flush();
			printWriter.close();
			
            getLog().trace(writer.toString());
		}

		return inputStatus;
	}
	
	private int produceRows() {
		produceRows(_outputLinks);
		produceRows(_referenceLinks);
		
		return OutputLink.OUTPUT_STATUS_END_OF_DATA;
	}
	
	private int produceRows(Link[] links) {
		int linkCount = (links == null) ? 0 : links.length;

		for (int linkNumber = 0; linkNumber < linkCount; linkNumber++) {
			produceRow(links[linkNumber]);
		}

		return OutputLink.OUTPUT_STATUS_END_OF_DATA;
	}
	
	private int produceRow(Link link) {
		_invocationCounter++;

        if (getLog().isTraceOn()) {
            Writer writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
			printWriter.println("Stage.process #" + Integer.toString(_invocationCounter));
			printWriter.flush();
			printWriter.close();
            
            getLog().trace(writer.toString());
		}
		
		return OutputLink.OUTPUT_STATUS_END_OF_DATA;
	}
	
	final NativeFactory getNativeFactory() {
		return _nativeFactory;
	}
	
	/**
	 * Read by ReferenceLink.readRow to end reads during a flush.
	 */
	final boolean isFlushing() {
		return _flushing;
	}
	
	final void setFlushing(boolean flushing) {
		_flushing = flushing;
	}
	
	//**************************************************************************
	// Stuff for the native layer
	//**************************************************************************

	/* Native layer-related methods. */

	private static native int getInputLinkCount(byte[] nativeContext);

	/* Native layer-related methods. */

	private static native int getOutputLinkCount(byte[] nativeContext);

	/* Native layer-related methods. */

	private static native int getReferenceLinkCount(byte[] nativeContext);

	private static native String getProperty(
		byte[] nativeContext,
		String propertyName);

	private static native String getUserProperties(byte[] nativeContext);

	private static native boolean isJobStopped(byte[] nativeContext);
}
