/*
 * Runs datasets of a single stage through Troilkatt.main and checks each stage type's output
 * files. The update helper writes the source files as name and content pairs, runs one update and
 * returns the stage's output directory.
 */
package edu.princeton.function.troilkatt.pipeline;

import static edu.princeton.function.troilkatt.LocalHBase.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StageTypesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Update a dataset of one stage over the given source files (name, content pairs) */
	String update(String name, String stage, String... files) throws Exception {
		File dir = tmp.getRoot();
		String conf = start(dir);
		for(int i = 0; i < files.length; i += 2) write(new File(dir, "src/" + files[i]), files[i + 1]);
		run(conf, dataset(new File(dir, name + ".xml"), dir + "/src", "", stage), "update");
		// The source is stage 000, so the one stage, always named "stage", is 001.
		return dir + "/data/" + name + "/" + name + "-001-stage/";
	}

	@Test
	public void filter2() throws Exception {
		// The pattern keeps the two .pcl files and drops c.txt.
		String out = update("filter", stage("stage", "filter2", ".*\\.pcl", "new,updated", "hbase"),
				"a.pcl", "a", "b.pcl", "b", "c.txt", "c");
		assertArrayEquals(new String[] {"a.pcl", "b.pcl"}, Stage.getFileList(out, false, false, null));
	}

	@Test
	public void pclLogTransform() throws Exception {
		String header = "ID\tNAME\tGWEIGHT\tA\tB\tC\tD\tE\tF\nEWEIGHT\t\t\t1\t1\t1\t1\t1\t1\n";
		String out = update("pcl", stage("stage", "pcl_log_transform", "", "all", "hbase"),
				"x.pcl", header + "g1\tgene 1\t1\t1\t8\t0.5\t\t-3\tNA\n");
		// Each value becomes its base-2 log: 1 to 0, 8 to 3, 0.5 to -1. Empty, -3 and NA give
		// empty fields, and the first three columns are copied.
		assertEquals(header + "g1\tgene 1\t1\t0\t3\t-1\t\t\t\n", read(out + "x.pcl"));
	}

	@Test
	public void scriptIndependentRunsOnEachUpdate() throws Exception {
		File dir = tmp.getRoot();
		String script = write(new File(dir, "count.py"), "open('" + dir + "/runs', 'a').write('run\\n')\n");
		String stage = stage("stage", "script_independent", script, "new", "none");
		update("independent", stage, "a.txt", "a");
		// The second update adds no file, yet the script runs again and appends a second line.
		update("independent", stage);
		assertEquals("run\nrun\n", read(dir + "/runs"));
	}

	@Test
	public void mergeInfoFiles() throws Exception {
		// The files are given out of order; the merged file has one header and the rows in
		// file-name order.
		String out = update("info", stage("stage", "merge_info_files", "merged.info", "all", "hbase"),
				"2.info", "id\tdesc\nx2\td2\n", "1.info", "id\tdesc\nx1\td1\n", "3.info", "id\tdesc\nx3\td3\ny3\te3\n");
		assertEquals("id\tdesc\nx1\td1\nx2\td2\nx3\td3\ny3\te3\n", read(out + "merged.info"));
	}

	@Test
	public void mergeMapreduceResults() throws Exception {
		// Only the part- files are merged, in name order; "other" is left out.
		String out = update("parts", stage("stage", "merge_mapreduce_results", "merged", "all", "hbase"),
				"part-00001", "b 2\n", "part-00000", "a 1\n", "other", "c 3\n");
		assertEquals("a 1\nb 2\n", read(out + "merged"));
	}
}
