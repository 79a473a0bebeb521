/*
 * Runs whole jobs through Engine and the real StageFactory, checking what they write, print and
 * log. Most tests first set the static body of Probe or InternalProbe, so the stage's process()
 * runs the test's lambda on each engine call. link() both adds a link's keys and writes its row
 * file into the test folder. log() clears standard error as it reads it, so each check sees only
 * the latest run.
 */
package com.zalbemex.jds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;

/**
 * One test a job that the library offers, each run through the stand-in engine and the real
 * StageFactory.
 */
class JobsTest extends JobTestBase
{
	@Test
	void exampleJobPrintsTransformedAndRejectedRows() throws Throwable
	{
		// Links without a results file print their rows as NAME: fields. Carol's empty first field
		// reaches UpperCaseStage as null, so that row goes to the reject link without being
		// upper-cased.
		assertEquals(0, new Engine("example/upper.job").run(), this::log);
		assertEquals("upper: 1,ALICE\nupper: 2,BOB\nrejects: ,carol\nupper: 3,DAVE\n", printed());
	}

	@Test
	void sourceWritesOneRowACallUntilEndOfData() throws Throwable
	{
		// The array lets the lambda count across calls; the fourth call sees 3 and ends the data.
		int[] count = {0};
		Probe.body = stage -> {
			if (count[0] == 3)
				return Stage.OUTPUT_STATUS_END_OF_DATA;
			Row row = stage.createOutputRow();
			row.setValueAsString(0, Integer.toString(++count[0]));
			stage.writeRow(row);
			// a second row on the single-row link: OUTPUT_STATUS_NOT_READY, and not written
			stage.writeRow(row);
			return Stage.OUTPUT_STATUS_READY;
		};
		// Engine repeats runSource until end of data, and the three-line file shows that the
		// second writeRow of each call added nothing.
		run("stage.kind=source", PROBE, link("output.0", "n"));
		assertEquals("1\n2\n3\n", rows("output.0"));
	}

	@Test
	void targetReadsRowsAndNoneDuringFlush() throws Throwable
	{
		int[] calls = {0};
		Probe.body = stage -> {
			// The third call reads no row, so the engine flushes with row c still unread.
			if (++calls[0] != 3)
			{
				Row row = stage.readRow();
				stage.info("read " + (row == null ? null : row.getValueAsString(0)));
			}
			return Stage.OUTPUT_STATUS_READY;
		};
		// The third call reads nothing, so reading() turns false and Engine flushes. The fourth
		// process() call, made during flushTarget, gets null from readRow although c is still
		// unread.
		run("stage.kind=target", PROBE, link("input.0", "n", "a", "b", "c"));
		assertEquals("INFO: read a\nINFO: read b\nINFO: read null\nINFO: terminated\n", log());
	}

	@Test
	void transformerWritesToTheFirstOutputLinkAndRejectsToTheFirstRejectLink() throws Throwable
	{
		// Output 0 is the first link without a reject flag and output 2 is the first with one.
		run("stage.kind=transformer", "stage.class=UpperCaseStage", link("input.0", "id,name", "1,ann", ",bob"),
			link("output.0", "id,name"), link("output.1", "id,name"),
			link("output.2", "id,name"), "output.2.reject=true", link("output.3", "id,name"), "output.3.reject=true");
		assertEquals("1,ANN\n", rows("output.0"));
		assertEquals(",bob\n", rows("output.2"));
		// Engine opens every output link's file before the stage starts, so the unused links are
		// empty files rather than missing ones.
		assertEquals("", rows("output.1") + rows("output.3"));
	}

	@Test
	void lookupWritesTheFoundRowBack() throws Throwable
	{
		Probe.body = stage -> {
			Row key = stage.readRow();
			if (key == null)
				return Stage.OUTPUT_STATUS_END_OF_DATA;
			Row found = stage.createOutputRow();
			found.setValueAsString(0, key.getValueAsString(0));
			found.setValueAsString(1, key.getValueAsString(0).repeat(2));
			stage.writeRow(found);
			return Stage.OUTPUT_STATUS_READY;
		};
		// Written rows go to the reference link's results file, reference.0.out, so key 1 gives
		// 1,11.
		run("stage.kind=lookup", PROBE, link("reference.0", "key,value", "1", "2"));
		assertEquals("1,11\n2,22\n", rows("reference.0.out"));
	}

	@Test
	void failingStageIsLoggedAndAbortedOnce() throws Throwable
	{
		Probe.body = stage -> {
			throw new IllegalStateException("boom");
		};
		// The throw makes Engine call abortSource instead of terminateSource and return 1.
		assertEquals(1, status("stage.kind=source", PROBE, link("output.0", "n")));
		String log = log();
		assertTrue(log.startsWith("FATAL: java.lang.IllegalStateException: boom\n\tat "), log);
		assertTrue(log.endsWith("\n\nINFO: aborted\n"), log);
	}

	@Test
	void baseStageReadsEachLinkOnceAPassAndTracesEachRow() throws Throwable
	{
		// An empty stage.class selects the base Stage. With log.trace on, it traces each process
		// call with the row it read, taking input.0 and reference.0 in turn, or with link end of
		// data.
		run("stage.kind=transformer", "stage.class=", "log.trace=true",
			link("input.0", "n", "x", "y"), link("reference.0", "k", "1"));
		assertEquals("TRACE: Stage.process #1\nx\n\nTRACE: Stage.process #2\n1\n\n"
			+ "TRACE: Stage.process #3\ny\n\nTRACE: Stage.process #4 link end of data\n\n"
			+ "TRACE: Stage.process #5 link end of data\n\nTRACE: Stage.process #6 link end of data\n\n", log());
		// with output links only, the stage ends after one pass
		run("stage.kind=source", "stage.class=", "log.trace=true", link("output.0", "n"));
		assertEquals("TRACE: Stage.process #1\n\n", log());
	}

	@Test
	void stageLogsThroughTheEngineOrThroughANamedLogClass() throws Throwable
	{
		Probe.body = stage -> {
			stage.fatal("f");
			stage.warn("w");
			stage.info("i");
			stage.trace("t");
			stage.info("trace " + stage.isTraceOn());
			return Stage.OUTPUT_STATUS_END_OF_DATA;
		};
		run("stage.kind=source", PROBE, link("output.0", "n"));
		// Through Engine's own log, trace("t") is dropped while log.trace is unset, as isTraceOn
		// reports.
		assertEquals("FATAL: f\nWARN: w\nINFO: i\nINFO: trace false\nINFO: terminated\n", log());
		// Naming Recorder sends every message to its static list instead of standard error. The
		// list is never cleared, so this check holds only while no other run uses Recorder.
		run("stage.kind=source", PROBE, link("output.0", "n"), "log.class=" + Recorder.class.getName(), "log.trace=true");
		assertEquals("", log());
		assertEquals(List.of("FATAL: f", "WARN: w", "INFO: i", "TRACE: t", "INFO: trace true", "INFO: terminated"),
			Recorder.messages);
	}

	@Test
	void stageClassIsLoadedFromTheLocalClassPath() throws Throwable
	{
		Path source = _folder.resolve("Hidden.java");
		Files.writeString(source, "public class Hidden extends com.zalbemex.jds.Stage {"
			+ " public int process() { info(\"hidden\"); return OUTPUT_STATUS_END_OF_DATA; } }");
		// Hidden is compiled against the library found where Stage was loaded, into the folder's
		// classes directory, which is off the test's class path.
		String library = Paths.get(Stage.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
			"-cp", library, "-d", _folder.resolve("classes").toString(), source.toString()));
		// Engine resolves stage.classpath entries against the job's folder.
		run("stage.kind=source", "stage.class=Hidden", "stage.classpath=classes", link("output.0", "n"));
		assertEquals("INFO: hidden\n", log());
		// A class found nowhere fails initializeSource, and the job returns 1 without calling
		// terminate or abort.
		assertEquals(1, status("stage.kind=source", "stage.class=NoSuchStage", "stage.classpath=classes",
			link("output.0", "n")));
		String log = log();
		assertTrue(log.startsWith("FATAL: java.lang.ClassNotFoundException: NoSuchStage\n\tat "), log);
	}

	@Test
	void rowValuesConvertAfterTheColumnTypes() throws Throwable
	{
		Probe.body = stage -> {
			Row row = stage.readRow();
			if (row == null)
				return Stage.OUTPUT_STATUS_END_OF_DATA;
			// The sqlType keys drive these reads: id becomes a Long, the stored 732 reads as
			// 1970-01-01, and the BigDecimal keeps the scale of 1.50.
			assertEquals(12L, row.getValueAsSQLTyped(0));
			assertEquals("1970-01-01", row.getValueAsString(1));
			assertEquals(new BigDecimal("1.50"), row.getColumn(2).getValueAsSQLTyped(row));
			Row result = stage.createOutputRow();
			result.setValueAsSQLTyped(0, 13L);
			result.getColumn(1).setValueAsString(result, "1970-01-02");
			result.setValueAsRaw(2, row.getValueAsRaw(3));
			stage.writeRow(result);
			return Stage.OUTPUT_STATUS_READY;
		};
		run("stage.kind=transformer", PROBE, link("input.0", "id,day,price,name", "12,732,1.50,ann"),
			"input.0.id.sqlType=-5", "input.0.day.sqlType=9", "input.0.price.sqlType=3",
			link("output.0", "id,day,name"), "output.0.id.sqlType=-5", "output.0.day.sqlType=9");
		// Written back, 1970-01-02 is stored as 733, and the raw bytes of the input's fourth
		// column fill the output's third.
		assertEquals("13,733,ann\n", rows("output.0"));
	}

	@Test
	void columnMetadataComesFromTheEngine() throws Throwable
	{
		Probe.body = stage -> {
			Column column = stage.createInputRow().getColumn(1);
			// Each value comes from one input.0.price key of the job; Engine reads numeric keys
			// that are left out as 0 and flags as false.
			assertEquals(List.of(1, "price", "cost * 2", true, 8, "Decimal", 3, 9, 2, true, 11, "Money", "Unit price"),
				List.of(column.getIndex(), column.getName(), column.getDerivation(), column.isKey(),
					column.getNativeType(), InternalColumn.getNativeTypeName(column.getNativeType()),
					column.getSQLType(), column.getSQLPrecision(), column.getSQLScale(), column.nullAllowed(),
					column.getSQLDisplayWidth(), column.getDataElementName(), column.getDescription()));
			return Stage.OUTPUT_STATUS_END_OF_DATA;
		};
		run("stage.kind=source", PROBE, link("output.0", "n"), link("input.0", "id,price"),
			"input.0.price.derivation=cost * 2", "input.0.price.key=true", "input.0.price.nativeType=8",
			"input.0.price.sqlType=3", "input.0.price.precision=9", "input.0.price.scale=2",
			"input.0.price.nullAllowed=true", "input.0.price.displayWidth=11", "input.0.price.dataElement=Money",
			"input.0.price.description=Unit price");
	}

	@Test
	void stageInformationComesFromTheEngine() throws Throwable
	{
		Probe.body = stage -> {
			// The user properties come back as the unparsed stage.userProperties text.
			stage.info(stage.getUserProperties() + " " + stage.isJobStopped());
			return Stage.OUTPUT_STATUS_END_OF_DATA;
		};
		run("stage.kind=source", PROBE, link("output.0", "n"), "stage.userProperties=a=1;b=2", "stage.stopped=true");
		assertEquals("INFO: a=1;b=2 true\nINFO: terminated\n", log());
		InternalProbe.body = stage -> {
			assertEquals("fast", stage.getProperty("mode"));
			// link() names each link after its key prefix, so lookup by name and lookup by index
			// yield the same object.
			assertSame(stage.getInputLink(1), stage.getInputLink("input.1"));
			assertSame(stage.getOutputLink(0), stage.getOutputLink("output.0"));
			assertSame(stage.getReferenceLink(0), stage.getReferenceLink("reference.0"));
			assertEquals(List.of(";", "|", ":"), List.of(((InternalLink) stage.getInputLink(1)).getProperty("sep"),
				((InternalLink) stage.getOutputLink(0)).getProperty("sep"),
				((InternalLink) stage.getReferenceLink(0)).getProperty("sep")));
			return Stage.OUTPUT_STATUS_END_OF_DATA;
		};
		run("stage.kind=source", "stage.class=" + InternalProbe.class.getName(), "stage.property.mode=fast",
			link("input.0", "n"), link("input.1", "n"), link("output.0", "n"), link("reference.0", "n"),
			"input.1.property.sep=;", "output.0.property.sep=|", "reference.0.property.sep=:");
	}
}
