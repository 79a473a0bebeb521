/*
 * Stand-in for the ETL engine that hosts this library: not the engine itself. It reads a job file,
 * answers the native methods of the package through libjds (stubs/jds.c) from that job, and drives
 * a StageFactory over it as the engine does.
 */
package com.zalbemex.jds;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;

/**
 * Stand-in engine: runs the stage of one job file, a Java properties file whose paths are relative
 * to its folder (see README.md for its keys).
 */
public class Engine
{
	/**
	 * The key prefix of each link type: 1 input, 2 output, 3 reference, as InternalLink.getType.
	 */
	private static final String[] LINK_KEYS = {null, "input.", "output.", "reference."};

	/**
	 * The log levels by InternalLog priority.
	 */
	private static final String[] LEVELS = {"DEBUG", "TRACE", "INFO", "WARN", "ERROR", "FATAL"};

	/**
	 * The engines by the name that their native context holds.
	 */
	private static final Map<String, Engine> _engines = new HashMap<>();

	static
	{
		System.loadLibrary("jds");
	}

	/**
	 * The native context handed to the StageFactory: the name of this engine.
	 */
	final byte[] _context;

	private final Properties _job = new Properties();

	private final Path _folder;

	/**
	 * The rows left to offer on each link, by its key prefix.
	 */
	private final Map<String, Iterator<String>> _rows = new HashMap<>();

	/**
	 * The files that take the rows written to a link, by its key prefix.
	 */
	private final Map<String, PrintStream> _results = new HashMap<>();

	/**
	 * The input links that answered end of data.
	 */
	private final Set<Integer> _endedInputs = new HashSet<>();

	/**
	 * The rows offered since the last run call.
	 */
	private int _rowsRead;

	/**
	 * Reads a job file.
	 *
	 * @param jobFile The path of the job file
	 */
	public Engine(String jobFile) throws IOException
	{
		Path path = Paths.get(jobFile).toAbsolutePath();
		_folder = path.getParent();
		try (Reader reader = Files.newBufferedReader(path))
		{
			_job.load(reader);
		}
		String name = Integer.toString(_engines.size());
		_engines.put(name, this);
		_context = name.getBytes();
	}

	/**
	 * Runs the job file named by the first argument; exits 0 when the stage was terminated, 1 when
	 * it was aborted or failed to initialize.
	 */
	public static void main(String[] args) throws Throwable
	{
		System.exit(new Engine(args[0]).run());
	}

	/**
	 * Runs the stage of the job: initialize, run until done (and flush a target), then terminate;
	 * a throwable out of the run or flush aborts the stage, one out of initialize ends the job
	 * without terminate or abort.
	 *
	 * @return 0 when the stage was terminated, 1 when it was aborted or failed to initialize
	 */
	public int run() throws Throwable
	{
		List<String> classPath = new ArrayList<>();
		for (String entry : _job.getProperty("stage.classpath", "").split(File.pathSeparator))
			if (entry.length() > 0)
				classPath.add(_folder.resolve(entry).toString());
		StageFactory factory = new StageFactory(_context, classPath.toArray(new String[0]));
		factory.createLog(_job.getProperty("log.class"), flag("log.debug"), flag("log.trace"));
		for (int linkType = 2; linkType <= 3; linkType++)
			for (int index = 0; index < linkCount(_context, linkType); index++)
			{
				String link = LINK_KEYS[linkType] + index;
				String file = _job.getProperty(link + (linkType == 3 ? ".results" : ".file"));
				if (file != null)
					_results.put(link, new PrintStream(_folder.resolve(file).toFile()));
			}
		String kind = _job.getProperty("stage.kind");
		int link = Integer.parseInt(_job.getProperty("stage.link", "0"));
		boolean aborted = false;
		boolean started = false;
		try
		{
			start(factory, kind, _job.getProperty("stage.class"), link);
			started = true;
			drive(factory, kind, link);
		}catch (Throwable t)
		{
			aborted = true;
		}
		try
		{
			if (started)
				end(factory, kind, link, aborted);
		}finally
		{
			for (PrintStream results : _results.values())
				results.close();
		}
		return aborted ? 1 : 0;
	}

	private void start(StageFactory factory, String kind, String className, int link) throws Throwable
	{
		switch (kind)
		{
		case "source":
			factory.initializeSource(className, link);
			break;
		case "lookup":
			factory.initializeLookup(className, link);
			break;
		case "target":
			factory.initializeTarget(className, link);
			break;
		default:
			factory.initializeTransformer(className);
		}
	}

	private void drive(StageFactory factory, String kind, int link) throws Throwable
	{
		switch (kind)
		{
		case "source":
			while (factory.runSource(link) != Stage.OUTPUT_STATUS_END_OF_DATA);
			break;
		case "lookup":
			while (factory.runLookup(link) != Stage.OUTPUT_STATUS_END_OF_DATA);
			break;
		case "target":
			do
			{
				_rowsRead = 0;
				factory.runTarget(link);
			}while (reading());
			factory.flushTarget(link);
			break;
		default:
			do
			{
				_rowsRead = 0;
				factory.runTransformer();
			}while (reading());
		}
	}

	/**
	 * True while the last run call read a row and some input link has not answered end of data.
	 */
	private boolean reading()
	{
		return _rowsRead > 0 && _endedInputs.size() < linkCount(_context, 1);
	}

	private void end(StageFactory factory, String kind, int link, boolean abort) throws Throwable
	{
		switch (kind)
		{
		case "source":
			if (abort) factory.abortSource(link); else factory.terminateSource(link);
			break;
		case "lookup":
			if (abort) factory.abortLookup(link); else factory.terminateLookup(link);
			break;
		case "target":
			if (abort) factory.abortTarget(link); else factory.terminateTarget(link);
			break;
		default:
			if (abort) factory.abortTransformer(); else factory.terminateTransformer();
		}
	}

	private boolean flag(String key)
	{
		return Boolean.parseBoolean(_job.getProperty(key));
	}

	//**************************************************************************
	// The native layer's answers, called by libjds
	//**************************************************************************

	private static Engine engine(byte[] context)
	{
		return _engines.get(new String(context));
	}

	private static String property(byte[] context, String key)
	{
		return engine(context)._job.getProperty(key);
	}

	private static String[] columns(byte[] context, int linkIndex, int linkType)
	{
		String columns = property(context, LINK_KEYS[linkType] + linkIndex + ".columns");
		return columns == null || columns.length() == 0 ? new String[0] : columns.split(",");
	}

	private static String columnKey(byte[] context, int linkIndex, int linkType, int index, String key)
	{
		return LINK_KEYS[linkType] + linkIndex + "." + columns(context, linkIndex, linkType)[index] + "." + key;
	}

	static int linkCount(byte[] context, int linkType)
	{
		int count = 0;
		while (property(context, LINK_KEYS[linkType] + count + ".name") != null)
			count++;
		return count;
	}

	static String stageProperty(byte[] context, String propertyName)
	{
		return property(context, "stage.property." + propertyName);
	}

	static String userProperties(byte[] context)
	{
		return property(context, "stage.userProperties");
	}

	static boolean jobStopped(byte[] context)
	{
		return Boolean.parseBoolean(property(context, "stage.stopped"));
	}

	static String linkName(byte[] context, int linkIndex, int linkType)
	{
		return property(context, LINK_KEYS[linkType] + linkIndex + ".name");
	}

	static int columnCount(byte[] context, int linkIndex, int linkType)
	{
		return columns(context, linkIndex, linkType).length;
	}

	static String columnName(byte[] context, int linkIndex, int linkType, int index)
	{
		return columns(context, linkIndex, linkType)[index];
	}

	static String columnText(byte[] context, int linkIndex, int linkType, int index, String key)
	{
		return property(context, columnKey(context, linkIndex, linkType, index, key));
	}

	static int columnNumber(byte[] context, int linkIndex, int linkType, int index, String key)
	{
		String value = columnText(context, linkIndex, linkType, index, key);
		return value == null ? 0 : Integer.parseInt(value);
	}

	static boolean columnFlag(byte[] context, int linkIndex, int linkType, int index, String key)
	{
		return Boolean.parseBoolean(columnText(context, linkIndex, linkType, index, key));
	}

	static String linkProperty(byte[] context, int linkIndex, int linkType, String propertyName)
	{
		return property(context, LINK_KEYS[linkType] + linkIndex + ".property." + propertyName);
	}

	static boolean rejectLink(byte[] context, int linkIndex)
	{
		return Boolean.parseBoolean(property(context, "output." + linkIndex + ".reject"));
	}

	/**
	 * Fills values with the next row of the link's file: 1 when there was one, 3 past the last.
	 */
	static int readRow(byte[] context, int linkIndex, int linkType, Object[] values) throws IOException
	{
		Engine engine = engine(context);
		String link = LINK_KEYS[linkType] + linkIndex;
		Iterator<String> rows = engine._rows.get(link);
		if (rows == null)
		{
			String file = engine._job.getProperty(link + ".file");
			rows = file == null ? Collections.emptyIterator() : Files.readAllLines(engine._folder.resolve(file)).iterator();
			engine._rows.put(link, rows);
		}
		if (!rows.hasNext())
		{
			if (linkType == 1)
				engine._endedInputs.add(linkIndex);
			return InputLink.INPUT_STATUS_END_OF_DATA;
		}
		String[] fields = rows.next().split(",", -1);
		for (int index = 0; index < values.length && index < fields.length; index++)
		{
			if (fields[index].length() == 0)
				values[index] = null;
			else if (columnNumber(context, linkIndex, linkType, index, "nativeType") == InternalColumn.NATIVE_TYPE_RAW)
				values[index] = fields[index].getBytes();
			else
				values[index] = fields[index];
		}
		engine._rowsRead++;
		return InputLink.INPUT_STATUS_READY;
	}

	/**
	 * Writes a row to the link's file, or as "NAME: fields" on standard output without one.
	 */
	static void writeRow(byte[] context, int linkIndex, int linkType, Object[] values)
	{
		String link = LINK_KEYS[linkType] + linkIndex;
		StringJoiner row = new StringJoiner(",");
		int columnCount = columnCount(context, linkIndex, linkType);
		for (int index = 0; index < columnCount; index++)
		{
			Object value = values == null ? null : values[index];
			row.add(value == null ? "" : value instanceof byte[] ? new String((byte[]) value) : value.toString());
		}
		PrintStream results = engine(context)._results.get(link);
		if (results == null)
			System.out.println(linkName(context, linkIndex, linkType) + ": " + row);
		else
			results.println(row);
	}

	/**
	 * Prints "LEVEL: message" on standard error, with the source location and system status when
	 * they are given.
	 */
	static void log(byte[] context, int level, String message, String sourceLocation, String systemStatus)
	{
		System.err.println(LEVELS[level] + ": " + message
			+ (sourceLocation == null ? "" : " at " + sourceLocation)
			+ (systemStatus == null ? "" : " (" + systemStatus + ")"));
	}
}
