package com.zalbemex.jds;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs jobs through the stand-in engine in a folder of their own, and keeps what they log and
 * print.
 */
@Timeout(60)
abstract class JobTestBase
{
	static final String PROBE = "stage.class=" + Probe.class.getName();

	@TempDir
	Path _folder;

	private final ByteArrayOutputStream _log = new ByteArrayOutputStream();

	private final ByteArrayOutputStream _printed = new ByteArrayOutputStream();

	private PrintStream _err;

	private PrintStream _out;

	@BeforeEach
	void capture()
	{
		_err = System.err;
		_out = System.out;
		System.setErr(new PrintStream(_log, true));
		System.setOut(new PrintStream(_printed, true));
	}

	@AfterEach
	void release()
	{
		System.setErr(_err);
		System.setOut(_out);
	}

	/**
	 * What the engine logged since the last call.
	 */
	String log()
	{
		String log = _log.toString();
		_log.reset();
		return log;
	}

	/**
	 * What the engine printed on standard output.
	 */
	String printed()
	{
		return _printed.toString();
	}

	/**
	 * The lines of a link named and filed after its key prefix, with its columns and the rows that
	 * the engine offers on it; a reference link's results go to KEY.out.
	 */
	String link(String key, String columns, String... rows) throws IOException
	{
		Files.write(_folder.resolve(key), Arrays.asList(rows));
		return key + ".name=" + key + "\n" + key + ".columns=" + columns + "\n" + key + ".file=" + key
			+ "\n" + key + ".results=" + key + ".out";
	}

	/**
	 * The rows written to a file of the job's folder.
	 */
	String rows(String file) throws IOException
	{
		return Files.readString(_folder.resolve(file));
	}

	Engine engine(String... lines) throws IOException
	{
		Path job = _folder.resolve("job");
		Files.write(job, Arrays.asList(lines));
		return new Engine(job.toString());
	}

	/**
	 * Runs a job and gives the engine's exit status.
	 */
	int status(String... lines) throws Throwable
	{
		return engine(lines).run();
	}

	/**
	 * Runs a job whose stage must end terminated.
	 */
	void run(String... lines) throws Throwable
	{
		assertEquals(0, status(lines), this::log);
	}

	/**
	 * A StageFactory over a job, with the engine's log, for the test to drive.
	 */
	StageFactory factory(String... lines) throws Throwable
	{
		StageFactory factory = new StageFactory(engine(lines)._context, null);
		factory.createLog(null, false, false);
		return factory;
	}

	/**
	 * The work of a test stage in one process() call.
	 */
	interface Body<T>
	{
		int process(T stage) throws Exception;
	}

	static <T> int process(Body<T> body, T stage)
	{
		try
		{
			return body.process(stage);
		}catch (RuntimeException e)
		{
			throw e;
		}catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A user stage that runs the test's body, and logs its terminate() and abort().
	 */
	public static class Probe extends Stage
	{
		static Body<Stage> body;

		public int process()
		{
			return JobTestBase.process(body, this);
		}

		public void terminate()
		{
			info("terminated");
		}

		public void abort()
		{
			info("aborted");
		}
	}

	/**
	 * A stage that extends InternalStage, as the package's own stages may, running the test's body.
	 */
	public static class InternalProbe extends InternalStage
	{
		static Body<InternalStage> body;

		public int process()
		{
			return JobTestBase.process(body, this);
		}
	}

	/**
	 * A Log class named to createLog: keeps its messages.
	 */
	public static class Recorder implements Log
	{
		static final List<String> messages = new ArrayList<>();

		private final boolean _traceOn;

		public Recorder(boolean debugOn, boolean traceOn)
		{
			_traceOn = traceOn;
		}

		public boolean isTraceOn()
		{
			return _traceOn;
		}

		public void fatal(String message)
		{
			messages.add("FATAL: " + message);
		}

		public void warn(String message)
		{
			messages.add("WARN: " + message);
		}

		public void info(String message)
		{
			messages.add("INFO: " + message);
		}

		public void trace(String message)
		{
			messages.add("TRACE: " + message);
		}
	}
}
