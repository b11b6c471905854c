/*
 * Exercises the HBase-backed tables against a local HBase started for each test inside a temporary
 * folder. The tests cover SinkTable's buffered per-timestamp updates, PipelineTable's per-run file
 * lists, fingerprints, logs and objects, the versioned DataTable built by TableFactory, and
 * ZonkHbase dropping all three tables. Helpers build file lists and fingerprint maps and turn file
 * lists into sorted name strings, so the asserts don't depend on list order.
 */
package edu.princeton.function.troilkatt.tables;

import static org.junit.Assert.*;

import edu.princeton.function.troilkatt.LocalHBase;
import edu.princeton.function.troilkatt.TroilkattProperties;
import edu.princeton.function.troilkatt.ZonkHbase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TablesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Configuration hdfsConf = new Configuration();
	HBaseConfiguration hbConf = new HBaseConfiguration();
	TroilkattProperties props;

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each test gets properties from its own freshly started local
		// HBase.
		props = new TroilkattProperties(LocalHBase.start(tmp.getRoot()));
	}

	static ArrayList<TroilkattFile> files(String... names) {
		return TroilkattFile.strlist2troilkattfilearray(names, "/", null, java.util.logging.Logger.getLogger("test"));
	}

	static HashMap<String, String> fps(String... nameFps) {
		HashMap<String, String> fps = new HashMap<String, String>();
		// Arguments are read as name/fingerprint pairs, so fps("a", "1", "b", "2") gives {a=1,
		// b=2}, and an odd count throws on the last unpaired name.
		for(int i = 0; i < nameFps.length; i += 2) fps.put(nameFps[i], nameFps[i + 1]);
		return fps;
	}

	static String names(ArrayList<TroilkattFile> files) {
		// The TreeSet sorts the names and drops duplicates, so lists {b, a} and {a, b, a} both
		// print as "[a, b]".
		TreeSet<String> names = new TreeSet<String>();
		for(TroilkattFile f : files) names.add(f.filename);
		return names.toString();
	}

	@Test
	public void sinkTableMergesUpdatesPerTimestamp() {
		SinkTable sink = new SinkTable(hdfsConf, hbConf, props);
		sink.update("merge", files("a", "b"), files(), files(), fps("a", "1", "b", "2"), 10);
		sink.commit();
		sink.update("merge", files("c"), files(), files(), fps("c", "3"), 20);
		// This second update at timestamp 20 comes before any commit, so the test expects it to
		// merge with the one above: c ends up both new and deleted, a ends up updated, and all
		// files at 20 stay [a, b].
		sink.update("merge", files(), files("a"), files("c"), fps("a", "4"), 20);
		try {
			// A new timestamp while timestamp 20 is still uncommitted must throw.
			sink.update("merge", files(), files(), files(), fps(), 30);
			fail("a second timestamp before commit is refused");
		} catch(RuntimeException e) {
		}
		sink.commit();

		assertEquals("[a, b]", names(sink.getAllFiles("merge", 20)));
		assertEquals("[c]", names(sink.getNewFiles("merge", -1)));
		assertEquals("[a]", names(sink.getUpdatedFiles("merge", 20)));
		assertEquals("[c]", names(sink.getDeletedFiles("merge", 20)));
		assertEquals(fps("a", "4"), sink.getFingerprints("merge", 20));
		// Timestamp 15 has no entry of its own, so the test expects the state stored at 10.
		assertEquals("[a, b]", names(sink.getAllFiles("merge", 15)));
		assertEquals(fps("a", "1", "b", "2"), sink.getFingerprints("merge", 10));

		// The four lists are, in order, all, new, updated and deleted files, and each is expected
		// to read back unchanged at timestamp 5.
		sink.setFiles("set", files("x", "y"), files("y"), files("x"), files("z"), fps("x", "1", "y", "2"), 5);
		assertEquals("[x, y]", names(sink.getAllFiles("set", 5)));
		assertEquals("[y]", names(sink.getNewFiles("set", 5)));
		assertEquals("[x]", names(sink.getUpdatedFiles("set", 5)));
		assertEquals("[z]", names(sink.getDeletedFiles("set", 5)));
		assertEquals(fps("x", "1", "y", "2"), sink.getFingerprints("set", 5));
	}

	@Test
	public void pipelineAndDataTablesKeepEachRun() throws Exception {
		PipelineTable pipeline = new PipelineTable(hdfsConf, hbConf, props);
		HashMap<String, byte[]> logs = new HashMap<String, byte[]>();
		logs.put("stdout", "run 1".getBytes());
		HashMap<String, Object> objects = new HashMap<String, Object>();
		objects.put("fingerprints", "object 1".getBytes());
		pipeline.update("tables-stage", files("x"), files("x"), files(), files(), fps("x", "1"), logs, objects, 10);
		// The same logs map is reused, so only its stdout entry changes for the run at 20.
		logs.put("stdout", "run 2".getBytes());
		pipeline.update("tables-stage", files("x", "y"), files("y"), files("x"), files(), fps("x", "2", "y", "3"), logs,
				new HashMap<String, Object>(), 20);

		assertEquals("[x]", names(pipeline.getHbaseFilelist("tables-stage", "all", 10)));
		// A timestamp of -1 is expected to select the latest run, which lists both x and y.
		assertEquals("[x, y]", names(pipeline.getHbaseFilelist("tables-stage", "all", -1)));
		assertEquals("[x]", names(pipeline.getHbaseFilelist("tables-stage", "updated", 20)));
		assertEquals(fps("x", "1"), pipeline.getFingerprints("tables-stage", 10));
		File dir = tmp.newFolder();
		// Each log is written into dir under its map key, which is why stdout holds the text of
		// run 10.
		pipeline.downloadStageOutput("tables-stage", dir.getPath(), 10);
		assertEquals("run 1", LocalHBase.read(dir + "/stdout"));
		// a run with no objects hands the earlier ones on
		pipeline.downloadStageObjects("tables-stage", dir.getPath(), -1);
		assertEquals("object 1", LocalHBase.read(dir + "/fingerprints"));

		DataTable data = TableFactory.newTable("hbase", "", hdfsConf, hbConf, props, pipeline.logger);
		String path = LocalHBase.write(new File(tmp.getRoot(), "d/f.txt"), "version 1");
		// The same relative path is saved at timestamps 10 and 20 with different contents, giving
		// two versions.
		data.saveFile(new TroilkattFile("d/f.txt", tmp.getRoot().getPath(), null), 10);
		LocalHBase.write(new File(path), "version 2");
		data.saveFile(new TroilkattFile("d/f.txt", tmp.getRoot().getPath(), null), 20);
		// Asking for 15 is expected to return the newest version not after 15, the one saved at
		// 10.
		data.downloadFile(new TroilkattFile("d/f.txt", "/", 15L), dir.getPath());
		assertEquals("version 1", LocalHBase.read(dir + "/f.txt"));
		// A null timestamp selects the latest version.
		data.downloadFile(new TroilkattFile("d/f.txt", "/", null), dir.getPath());
		assertEquals("version 2", LocalHBase.read(dir + "/f.txt"));
		// An unknown table type gives null rather than an exception.
		assertNull(TableFactory.newTable("none", "", hdfsConf, hbConf, props, pipeline.logger));
	}

	@Test
	public void zonkHbaseDeletesTheTables() throws Exception {
		// The three constructions come before ZonkHbase, so the check below covers tables these
		// classes set up; afterwards, none of the three names may remain.
		new SinkTable(hdfsConf, hbConf, props);
		new PipelineTable(hdfsConf, hbConf, props);
		TableFactory.newTable("hbase", "", hdfsConf, hbConf, props, java.util.logging.Logger.getLogger("test"));
		ZonkHbase.main(new String[0]);
		HBaseAdmin admin = new HBaseAdmin(hbConf);
		for(String table : Arrays.asList("sink", "pipeline", "experiment_data")) {
			assertFalse(admin.tableExists(table));
		}
	}
}
