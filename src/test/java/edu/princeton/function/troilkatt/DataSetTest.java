/*
 * End-to-end tests that drive Troilkatt.main through LocalHBase.run against the in-process HBase.
 * The first test builds two datasets over the same three source files and runs update three times
 * around an edit and a delete. It then checks the pipeline and sink tables' per-run change lists,
 * the sink directories, recovery to the first run, log download and printing, and the download of
 * stored files. The second test checks that bad input ends with a RuntimeException carrying the
 * error text, and that a command line without a timestamp makes a separate JVM exit with 1 and
 * print usage.
 */
package edu.princeton.function.troilkatt;

import static edu.princeton.function.troilkatt.LocalHBase.*;
import static org.junit.Assert.*;

import edu.princeton.function.troilkatt.tables.PipelineTable;
import edu.princeton.function.troilkatt.tables.SinkTable;

import java.io.File;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataSetTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static long timestamp(String updateOutput) {
		// (?s) lets .* span lines, so the whole output is replaced by the digits after the marker;
		// "...Update timestamp: 42\n..." gives 42.
		return Long.parseLong(updateOutput.replaceAll("(?s).*Update timestamp: (\\d+).*", "$1"));
	}

	/** new, updated and deleted counts of a stage's run */
	static String changes(PipelineTable pipeline, String stage, long timestamp) {
		// Counts of new, updated and deleted files joined by spaces; the first run over three
		// files gives "3 0 0".
		return pipeline.getHbaseFilelist(stage, "new", timestamp).size() + " " + pipeline.getHbaseFilelist(stage, "updated", timestamp).size()
				+ " " + pipeline.getHbaseFilelist(stage, "deleted", timestamp).size();
	}

	@Test
	public void updateRecoverPrintAndDownload() throws Exception {
		File dir = tmp.getRoot();
		String conf = start(dir);
		for(String f : Arrays.asList("a", "b", "c")) write(new File(dir, "src/" + f + ".txt"), f + "\n");
		// argv[2] is the output directory and argv[3] the input file. The script writes the
		// upper-cased copy there and prints "upper <path>" to stdout, which the log checks below
		// look for.
		String script = write(new File(dir, "upper.py"), "import sys, os\nprint('upper ' + sys.argv[3])\n"
				+ "open(os.path.join(sys.argv[2], os.path.basename(sys.argv[3])), 'w').write(open(sys.argv[3]).read().upper())\n");
		String stages = stage("upper", "script_per_file", script + " -o TROILKATT.OUTPUT_DIR TROILKATT.FILE", "all", "hbase")
				+ stage("copy", "execute_dir", "cp TROILKATT.INPUT_DIR/* TROILKATT.OUTPUT_DIR", "all", "hbase");
		// counts its runs in an object that each run hands on to the next
		String count = write(new File(dir, "python_scripts/count.py"), "import sys, os\na = sys.argv\np = os.path.join(a[a.index('-i') + 1], 'runs')\n"
				+ "n = int(open(p).read()) + 1 if os.path.exists(p) else 1\nopen(os.path.join(a[a.index('-o') + 1], 'runs'), 'w').write(str(n))\n"
				+ "print('run %d' % n)\n");
		String one = dataset(new File(dir, "dsone.xml"), dir + "/src", "TROILKATT.DIR/sink1",
				stages + stage("count", "script_per_dir", count, "all", "none"));
		// The second dataset shares the upper and copy stages and ends with one that keeps the
		// first byte of each file. Its stage numbers follow src 000, so that stage is
		// dstwo-003-notable.
		String list = write(new File(dir, "datasets"), one + "\n" + dataset(new File(dir, "dstwo.xml"), dir + "/src",
				"TROILKATT.DIR/sink2", stages + stage("notable", "execute_per_file", "head -c 1 TROILKATT.FILE > TROILKATT.OUTPUT_DIR/$(basename TROILKATT.FILE)", "all", "none")) + "\n");

		// Run 1 sees three new files; run 2 follows an edit of a.txt and a delete of b.txt; run 3
		// follows no change.
		long t1 = timestamp(run(conf, list, "update"));
		write(new File(dir, "src/a.txt"), "changed\n");
		new File(dir, "src/b.txt").delete();
		long t2 = timestamp(run(conf, list, "update"));
		long t3 = timestamp(run(conf, list, "update"));

		PipelineTable pipeline = new PipelineTable(new Configuration(), new HBaseConfiguration(), new TroilkattProperties(conf));
		// Each stage name is dataset-index-name, with the source at 000, so every stage of both
		// datasets records the same change lists.
		for(String stage : Arrays.asList("dsone-000-src", "dsone-001-upper", "dsone-002-copy", "dstwo-002-copy")) {
			assertEquals(stage, "3 0 0", changes(pipeline, stage, t1));
			assertEquals(stage, "0 1 1", changes(pipeline, stage, t2));
			assertEquals(stage, "0 0 0", changes(pipeline, stage, t3));
		}
		SinkTable sink = new SinkTable(new Configuration(), new HBaseConfiguration(), new TroilkattProperties(conf));
		// The sink row is the dataset file name, and stored names are relative to the data
		// directory.
		assertEquals("dsone/dsone-002-copy/a.txt", sink.getUpdatedFiles("dsone.xml", t2).get(0).filename);
		assertEquals(1, sink.getDeletedFiles("dsone.xml", t2).size());
		assertEquals("CHANGED\n", read(dir + "/data/sink1/a.txt"));
		assertFalse(new File(dir, "data/sink1/b.txt").exists());
		// c.txt holds "c\n", which upper turns into "C\n"; head -c 1 keeps "C".
		assertEquals("C", read(dir + "/data/dstwo/dstwo-003-notable/c.txt"));

		// Recover to t1 restores the versions of that run, so a.txt is "A\n" again and the deleted
		// b.txt returns to sink2.
		run(conf, list, "recover", "" + t1);
		assertEquals("A\n", read(dir + "/data/dsone/dsone-002-copy/a.txt"));
		assertEquals("B\n", read(dir + "/data/sink2/b.txt"));

		run(conf, one, "logs", dir + "/logs", "" + t1);
		// b.txt existed only before t2, so this line shows the log of the first run.
		assertTrue(read(dir + "/logs/dsone-001-upper/" + t1 + "/stdout").contains("upper " + dir + "/data/dsone/dsone-000-src/b.txt"));
		assertTrue(run(conf, one, "print", "" + t1).contains("upper "));
		// The stderr filter keeps only log files whose names contain it, so upper's stdout lines
		// are left out.
		assertFalse(run(conf, one, "print", "" + t1, "stderr").contains("upper "));
		// "run 3" means count's runs file was handed from run to run over all three updates.
		assertTrue(run(conf, one, "print", "" + t3).contains("run 3"));
		run(conf, one, "download", dir + "/dl", "" + t2, "all");
		assertEquals("CHANGED\n", read(dir + "/dl/003-dsone-002-copy/" + t2 + "/a.txt"));
		run(conf, one, "download-stage", "dsone-001-upper", dir + "/dls", "" + t1, "new");
		// The new files of upper at t1 are downloaded at their first version.
		assertEquals("A\n", read(dir + "/dls/" + t1 + "/a.txt"));
	}

	@Test
	public void badInputEndsWithTheError() throws Exception {
		File dir = tmp.getRoot();
		String conf = start(dir);
		String list = write(new File(dir, "list"), "not-a-dataset\n");
		try {
			run(conf, list, "update");
			fail();
		} catch(RuntimeException e) {
			assertEquals("Dataset file parse error", e.getMessage());
		}
		// Empty sink directory and a stage type the pipeline does not know.
		String bad = dataset(new File(dir, "bad.xml"), dir.getPath(), "", stage("x", "no_such_type", "", "all", "none"));
		try {
			run(conf, bad, "update");
			fail();
		} catch(RuntimeException e) {
			assertEquals("Unknown pipeline step: no_such_type", e.getMessage());
		}
		// A separate JVM lets the exit status be read; the merged error stream captures the usage
		// text wherever it is printed.
		Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), Troilkatt.class.getName(), conf, bad, "recover")
				.redirectErrorStream(true).start();
		assertEquals(1, p.waitFor());
		assertTrue(new String(p.getInputStream().readAllBytes()).startsWith("Usage: Troilkatt"));
	}
}
