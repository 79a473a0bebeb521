/*
 * Checks single rules of the package's classes, either through a full run or by driving a
 * StageFactory or NativeFactory directly. Row conversions go through checkRow. It runs a source
 * job over the TYPED link and hands the check a new output row of that link, cast to InternalRow.
 */
package com.zalbemex.jds;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.junit.jupiter.api.Test;

/**
 * The rules that the jobs rest on, through the package's classes as the engine joins them.
 */
class RulesTest extends JobTestBase
{
	/**
	 * An output link whose columns are named after their SQL or native types.
	 */
	private static final String TYPED = String.join("\n", "output.0.name=typed",
		"output.0.columns=bit,small,int,day,binary,raw,long,double,decimal,date,stamp,text",
		"output.0.bit.sqlType=-7", "output.0.small.sqlType=5", "output.0.int.sqlType=4", "output.0.day.sqlType=9",
		"output.0.binary.sqlType=-2", "output.0.raw.nativeType=7", "output.0.long.nativeType=1",
		"output.0.double.nativeType=2", "output.0.decimal.nativeType=8", "output.0.date.nativeType=3",
		"output.0.stamp.nativeType=5");

	/**
	 * Checks on a new row of the TYPED link, made by a source stage.
	 */
	interface Check
	{
		void on(InternalRow row) throws Exception;
	}

	/**
	 * The check runs in the first process call, which then ends the data.
	 */
	private void checkRow(Check check) throws Throwable
	{
		Probe.body = stage -> {
			check.on((InternalRow) stage.createOutputRow());
			return Stage.OUTPUT_STATUS_END_OF_DATA;
		};
		run("stage.kind=source", PROBE, TYPED);
	}

	@Test
	void stageFactoryRunsEachStepOnceAndMapsLinkNotReady() throws Throwable
	{
		StageFactory unknown = factory(link("output.0", "n"));
		// The missing class is thrown to the caller and logged as FATAL.
		assertThrows(ClassNotFoundException.class, () -> unknown.initializeSource("NoSuchStage", 0));
		// initialize runs once, even after a failure
		unknown.initializeSource("NoSuchStage", 0);
		assertTrue(log().startsWith("FATAL: java.lang.ClassNotFoundException: NoSuchStage\n\tat "));

		StageFactory factory = factory(link("output.0", "n"));
		factory.initializeSource(Probe.class.getName(), 0);
		Probe.body = stage -> {
			throw new LinkNotReadyException();
		};
		assertEquals(Stage.OUTPUT_STATUS_NOT_READY, factory.runSource(0));
		assertEquals("", log());
		Probe.body = stage -> {
			throw new LinkErrorException();
		};
		// LinkNotReadyException becomes a not-ready status with no log entry, while
		// LinkErrorException is logged as FATAL and rethrown.
		assertThrows(LinkErrorException.class, () -> factory.runSource(0));
		assertTrue(log().startsWith("FATAL: com.zalbemex.jds.LinkErrorException\n\tat "));
		// Once the stage is terminated, the factory skips abort and a second terminate: the log
		// holds one terminated line and no aborted line.
		factory.terminateSource(0);
		factory.abortSource(0);
		factory.terminateSource(0);
		assertEquals("INFO: terminated\n", log());
	}

	@Test
	void singleRowLinksAndMissingLinks() throws Throwable
	{
		Probe.body = stage -> {
			Row row = stage.readRow();
			if (row == null)
				return Stage.OUTPUT_STATUS_END_OF_DATA;
			// Only one readRow per link per call succeeds; a second one throws
			// LinkNotReadyException.
			assertThrows(LinkNotReadyException.class, stage::readRow);
			// The target has no output or reject link, so writing or rejecting a row throws,
			// though rejectRow(null) returns normally.
			assertThrows(LinkErrorException.class, () -> stage.writeRow(row));
			assertThrows(LinkErrorException.class, () -> stage.rejectRow(row));
			stage.rejectRow(null);
			stage.info("read " + row.getValueAsString(0));
			return Stage.OUTPUT_STATUS_READY;
		};
		// the next run resets the count, so each run reads one row
		run("stage.kind=target", PROBE, link("input.0", "n", "a", "b"));
		assertEquals("INFO: read a\nINFO: read b\nINFO: terminated\n", log());
		Probe.body = stage -> {
			// With no input link, readRow throws LinkErrorException instead of returning null.
			assertThrows(LinkErrorException.class, stage::readRow);
			stage.writeRow(null);
			stage.writeRow(stage.createOutputRow());
			return Stage.OUTPUT_STATUS_END_OF_DATA;
		};
		run("stage.kind=source", PROBE, link("output.0", "n"));
		// The file holds one empty line: the new row's single column has no value, which Engine
		// writes as an empty field.
		assertEquals("\n", rows("output.0"));
	}

	@Test
	void baseStageEndsOnlyWhenEveryInputAndReferenceLinkHasEnded() throws Throwable
	{
		StageFactory factory = factory(link("input.0", "n", "a"), link("reference.0", "k", "1", "2"));
		// An empty class name selects the base Stage, reading the one row of input.0 and the two
		// rows of reference.0.
		factory.initializeLookup("", 0);
		// ready is reported as not ready
		assertEquals(List.of(2, 2, 3), List.of(factory.runLookup(0), factory.runLookup(0), factory.runLookup(0)));
	}

	@Test
	void sqlTypedValues() throws Throwable
	{
		checkRow(row -> {
			row.setValueAsString(3, "1970-01-01");
			// Column 3 stores date text as the number text 732 and reads it back as the same date.
			assertEquals("732", new String(row.getValueAsRaw(3)));
			assertEquals("1970-01-01", row.getValueAsString(3));
			row.setValueAsSQLTyped(3, Date.valueOf("1970-01-02"));
			assertEquals(Date.valueOf("1970-01-02"), row.getValueAsSQLTyped(3));
			row.setValueAsString(3, "1998-07-01");
			assertEquals("11140", new String(row.getValueAsRaw(3)));
			row.setValueAsSQLTyped(3, new Date(Timestamp.valueOf("1960-07-01 12:00:00").getTime()));
			// Earlier dates store smaller numbers, below zero here: noon on 1960-07-01 gives
			// -2739.
			assertEquals("-2739", new String(row.getValueAsRaw(3)));
			row.setValueAsString(3, "soon");
			assertEquals("soon", row.getValueAsString(3));
			row.setValueAsRaw(0, "0".getBytes());
			assertEquals(Boolean.FALSE, row.getValueAsSQLTyped(0));
			row.setValueAsString(0, "1");
			assertEquals(Boolean.TRUE, row.getValueAsSQLTyped(0));
			row.setValueAsSQLTyped(0, false);
			row.setValueAsSQLTyped(1, true);
			row.setValueAsSQLTyped(2, true);
			// false on the bit column writes 0 and true on the small column writes 1, but true on
			// the int column writes true.
			assertEquals("01true", row.getValueAsString(0) + row.getValueAsString(1) + row.getValueAsString(2));
			byte[] bytes = {0, -1, 65};
			row.setValueAsSQLTyped(4, bytes);
			// A byte array comes back as the same instance, not a copy.
			assertSame(bytes, row.getValueAsSQLTyped(4));
			row.setValueAsString(2, "x");
			assertThrows(NumberFormatException.class, () -> row.getValueAsSQLTyped(2));
		});
	}

	@Test
	void nativeTypedValues() throws Throwable
	{
		checkRow(row -> {
			row.setValueAsString(6, "12");
			row.setValueAsString(7, "1.5");
			row.setValueAsString(8, "2.50");
			row.setValueAsString(9, "732");
			row.setValueAsTyped(10, Timestamp.valueOf("1970-01-02 03:04:05"));
			// Here the native types decide: 12 becomes a Long, 1.5 a Double, 2.50 a BigDecimal
			// keeping its scale, and 732 the Date 1970-01-01. The timestamp reads back as text
			// without fractional seconds.
			assertEquals(List.of(12L, 1.5, new BigDecimal("2.50"), Date.valueOf("1970-01-01"), "1970-01-02 03:04:05"),
				List.of(row.getValueAsTyped(6), row.getValueAsTyped(7), row.getValueAsTyped(8), row.getValueAsTyped(9),
					row.getValueAsString(10)));
			assertEquals(Timestamp.valueOf("1970-01-02 03:04:05").getTime(), ((java.util.Date) row.getValueAsTyped(10)).getTime());
			byte[] bytes = {0, -1, 65};
			row.setValueAsTyped(5, bytes);
			assertSame(bytes, row.getValueAsTyped(5));
			row.setValueAsString(6, "12.5");
			assertThrows(NumberFormatException.class, () -> row.getValueAsTyped(6));
			// rows on two threads convert timestamps at the same time
			ExecutorService other = Executors.newSingleThreadExecutor();
			// The second row shares the link with the first, and each round asserts its own text
			// and time, so a conversion that picked up the other thread's value fails.
			Future<Void> done = other.submit(() -> convertTimestamps(new InternalRow(row.getLink()), "1999-12-31 23:59:59"));
			convertTimestamps(row, "1970-01-02 03:04:05");
			// get() rethrows a failure from the other thread, wrapped in ExecutionException.
			done.get();
			other.shutdown();
		});
	}

	/**
	 * Returning Void makes the lambda that calls this method a Callable, so submit gives a Future.
	 */
	private static Void convertTimestamps(InternalRow row, String text) throws Exception
	{
		Timestamp stamp = Timestamp.valueOf(text);
		for (int i = 0; i < 20000; i++) {
			row.setValueAsTyped(10, stamp);
			assertEquals(text, row.getValueAsString(10));
			assertEquals(stamp.getTime(), ((java.util.Date) row.getValueAsTyped(10)).getTime());
		}
		return null;
	}

	@Test
	void stringValuesInACharset() throws Throwable
	{
		checkRow(row -> {
			row.setValueAsString(11, "é", "UTF-16");
			// The stored bytes are exactly Java's UTF-16 encoding of the string.
			assertArrayEquals("é".getBytes("UTF-16"), row.getValueAsRaw(11));
			assertEquals("é", row.getValueAsString(11, "UTF-16"));
		});
	}

	@Test
	void localClassPathAndLogClass() throws Throwable
	{
		String separator = File.pathSeparator;
		// Entries split on the path separator. Empty pieces, the null entry and the empty entry
		// add no URL, which leaves a and b.
		NativeFactory factory = new NativeFactory(null, new String[] {"a" + separator + separator + "b", null, ""});
		assertArrayEquals(new Object[] {new File("a").toURI().toURL(), new File("b").toURI().toURL()},
			factory.buildLocalClassPathURLs());
		// createLog needs a constructor taking two booleans, as Recorder has; Object has none.
		assertThrows(NoSuchMethodException.class, () -> factory.createLog("java.lang.Object", false, false));
	}

	@Test
	void linksByIndexAndName() throws Throwable
	{
		InternalProbe.body = stage -> {
			// Indexes past the last link or below zero give null rather than throwing.
			assertNull(stage.getInputLink(2));
			assertNull(stage.getInputLink(-1));
			// Both input links are named twin, and the name lookup returns the first.
			assertSame(stage.getInputLink(0), stage.getInputLink("twin"));
			return Stage.OUTPUT_STATUS_END_OF_DATA;
		};
		run("stage.kind=transformer", "stage.class=" + InternalProbe.class.getName(), "input.0.name=twin",
			"input.1.name=twin");
		// A native type number without a name is shown as Unexpected followed by the number in
		// parentheses.
		assertEquals("Unexpected (42)", InternalColumn.getNativeTypeName(42));
	}
}
