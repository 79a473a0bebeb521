package com.zalbemex.jds;

/**
 * Stage is the base class that users derive from to interface to the stage
 * pipeline. Methods are not synchronized; users must be prepared to handle
 * multi-threaded execution themselves.
 */
public class Stage implements Log
{
	/**
	 * process() returns one of these; StageFactory also maps a LinkNotReadyException escaping
	 * process() to OUTPUT_STATUS_NOT_READY.
	 */
	public static final int OUTPUT_STATUS_READY = 1;
	public static final int OUTPUT_STATUS_NOT_READY = 2;
	public static final int OUTPUT_STATUS_END_OF_DATA = 3;

	private InternalStage _internalStage = null;

	private Link _firstInputLink = null;

	private Link _firstOutputLink = null;

	private Link _firstReferenceLink = null;

	private Link _firstRejectLink = null;

	/**
	 * Initialize a Stage. Any initialization that must occur in the context of
	 * the <code>Stage</code> instance should happen here.
	 */
	public void initialize()
	{
		// _internalStage is assigned only in setup, so calling any delegating method before setup
		// has received an InternalStage ends in a NullPointerException.
		_internalStage.initialize();
	}

	/**
	 * Terminate a Stage. Opposite of <code>initialize()</code>.
	 *
	 * @see #initialize()
	 */
	public void terminate()
	{
		_internalStage.terminate();
	}

	/**
	 * Abort a Stage. Opposite of <code>initialize()</code>, but incomplete
	 * processing should be aborted.
	 *
	 * @see #initialize()
	 */
	public void abort()
	{
		_internalStage.abort();
	}

	/**
	 * Main entry point into the stage.
	 *
	 * @return One of the <code>OUTPUT_STATUS_</code> values
	 */
	public int process()
	{
		return _internalStage.process();
	}

	/**
	 * Read a row from the stage's input link, or from its reference link if
	 * there is no input link.
	 *
	 * @return The row read
	 *
	 * @see #process()
	 * @see LinkErrorException
	 * @see com.zalbemex.jds.Row
	 */
	public Row readRow() throws LinkErrorException, LinkNotReadyException
	{
		Row row;
		// Reading falls back to the reference link only when there is no input link; with neither,
		// LinkErrorException is thrown rather than null being returned.
		if (_firstInputLink == null)
		{
			if (_firstReferenceLink == null)
				throw new LinkErrorException();
			row = _firstReferenceLink.readRow();
		}else
		{
			row = _firstInputLink.readRow();
		}
		return row;
	}

	/**
	 * Write a row to the stage's output link, or to its reference link if
	 * there is no output link. A <code>null</code> row is ignored.
	 *
	 * @param row The row to write
	 *
	 * @see LinkErrorException
	 * @see com.zalbemex.jds.Row
	 */
	public void writeRow(Row row) throws LinkErrorException, LinkNotReadyException
	{
		if (row == null)
			return;
		// Same fallback as readRow on the output side, so a stage with only a reference link reads
		// and writes that same link.
		if (_firstOutputLink == null)
		{
			if (_firstReferenceLink == null)
				throw new LinkErrorException();
			_firstReferenceLink.writeRow(row);
		}else
		{
			_firstOutputLink.writeRow(row);
		}
	}

	/**
	 * Write a row to the stage's reject link. A <code>null</code> row is
	 * ignored.
	 *
	 * @param row The row to write
	 *
	 * @see LinkErrorException
	 * @see com.zalbemex.jds.Row
	 */
	public void rejectRow(Row row) throws LinkErrorException, LinkNotReadyException
	{
		if (row == null)
			return;
		if (_firstRejectLink == null)
			throw new LinkErrorException();
		_firstRejectLink.writeRow(row);
	}

	/**
	 * Create a row associated with the stage's input link, or with its
	 * reference link if there is no input link.
	 *
	 * @return The row instance, or <code>null</code> if there is no such link.
	 *
	 * @see com.zalbemex.jds.Row
	 */
	public Row createInputRow()
	{
		// Input link first, then reference link, otherwise null; unlike readRow this never throws.
		return _firstInputLink == null ? _firstReferenceLink != null ? _firstReferenceLink.createRow() : null : _firstInputLink.createRow();
	}

	/**
	 * Create a row associated with the stage's output link, or with its
	 * reference link if there is no output link.
	 *
	 * @return The row instance, or <code>null</code> if there is no such link.
	 *
	 * @see com.zalbemex.jds.Row
	 */
	public Row createOutputRow()
	{
		return _firstOutputLink == null ? _firstReferenceLink != null ? _firstReferenceLink.createRow() : null : _firstOutputLink.createRow();
	}

	/**
	 * Create a row associated with the stage's reject link.
	 *
	 * @return The row instance, or <code>null</code> if there is no reject link.
	 *
	 * @see com.zalbemex.jds.Row
	 */
	public Row createRejectRow()
	{
		return _firstRejectLink == null ? null : _firstRejectLink.createRow();
	}

	/**
	 * Check for the existence of a stage input link.
	 *
	 * @return <code>true</code> if the stage has an input link
	 */
	public final boolean hasInputLink()
	{
		return _firstInputLink != null;
	}

	/**
	 * Check for the existence of a stage output link.
	 *
	 * @return <code>true</code> if the stage has a output link
	 */
	public final boolean hasOutputLink()
	{
		return _firstOutputLink != null;
	}

	/**
	 * Check for the existence of a stage reference link.
	 *
	 * @return <code>true</code> if the stage has a reference link
	 */
	public final boolean hasReferenceLink()
	{
		return _firstReferenceLink != null;
	}

	/**
	 * Check for the existence of a stage reject link.
	 *
	 * @return <code>true</code> if the stage has a reject link
	 */
	public boolean hasRejectLink()
	{
		return _firstRejectLink != null;
	}

	/**
	 * Retrieve the properties passed to the stage by the user interface.
	 *
	 * @return The stage properties.
	 */
	public String getUserProperties()
	{
		return _internalStage.getUserProperties();
	}

	/**
	 * Check if the job has been sent a stop signal.
	 *
	 * @return <code>true</code> if the job has been stopped
	 */
	public boolean isJobStopped()
	{
		return _internalStage.isJobStopped();
	}

	/**
	 * Retrieve run time logging status.
	 *
	 * @return <code>true</code> if logging to trace is currently turned on
	 *
	 * @see #fatal(String)
	 * @see #warn(String)
	 * @see #info(String)
	 * @see #trace(String)
	 */
	public boolean isTraceOn()
	{
		return _internalStage.getLog().isTraceOn();
	}

	/**
	 * Emit a message to logging system for highest importance log messages.
	 *
	 * @param message The message to emit to the log
	 *
	 * @see #warn(String)
	 * @see #info(String)
	 * @see #trace(String)
	 */
	public void fatal(String message)
	{
		_internalStage.getLog().fatal(message);
	}

	/**
	 * Emit a message to logging system for important log messages.
	 *
	 * @param message The message to emit to the log
	 *
	 * @see #fatal(String)
	 * @see #info(String)
	 * @see #trace(String)
	 */
	public void warn(String message)
	{
		_internalStage.getLog().warn(message);
	}

	/**
	 * Emit a message to logging system for informative log messages.
	 *
	 * @param message The message to emit to the log
	 *
	 * @see #fatal(String)
	 * @see #warn(String)
	 * @see #trace(String)
	 * @see #isTraceOn()
	 */
	public void info(String message)
	{
		_internalStage.getLog().info(message);
	}

	/**
	 * Emit a message to logging system for less important log messages.
	 *
	 * @param message The message to emit to the log
	 *
	 * @see #fatal(String)
	 * @see #warn(String)
	 * @see #info(String)
	 * @see #isTraceOn()
	 */
	public void trace(String message)
	{
		_internalStage.getLog().trace(message);
	}

	/**
	 * Called once with the InternalStage and then, optionally, with one link. Each link call
	 * replaces just one field, so the InternalStage call must come first or its defaults would
	 * overwrite the chosen link.
	 */
	final void setup(Object context)
	{
		if (context instanceof InputLink)
		{
			_firstInputLink = (Link) context;
		}else
		{
			if (context instanceof OutputLink)
			{
				_firstOutputLink = (Link) context;
			}else
			{
				if (context instanceof ReferenceLink)
				{
					_firstReferenceLink = (Link) context;
				}else
				{
					_internalStage = (InternalStage) context;
					// Only input link 0 becomes the default input; other input links are not
					// reachable through readRow.
					_firstInputLink = _internalStage.getInputLink(0);
					int cnt = _internalStage.getOutputLinkCount();
					for (int i = cnt - 1; i >= 0; i--)
					{
						Link link = _internalStage.getOutputLink(i);
						// Walked from the last link down, so an earlier link of the same kind
						// replaces a later one and each field keeps the first link of its kind.
						if (link.isRejectLink())
							_firstRejectLink = link;
						else
							_firstOutputLink = link;
					}
				}
			}
		}
	}

	InternalLog getInternalLog()
	{
		// The cast fails with ClassCastException if the stage log is not an InternalLog.
		return (InternalLog)_internalStage.getLog();
	}
}
