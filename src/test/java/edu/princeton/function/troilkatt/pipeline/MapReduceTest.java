/*
 * Tests of the MapReduce stage types, run through Troilkatt.main against the in-process HBase. The
 * first runs a shell command per file in mapreduce and mapreduce_script stages, then checks that a
 * mapreduce stage without a dataset table fails. The second packs the WordCount classes into a
 * jar, runs it as mapreduce_app and merges the parts into the sink. It then updates again after a
 * new source file is added, and checks that a missing jar shows up in the stage's stderr log.
 */
package edu.princeton.function.troilkatt.pipeline;

import static edu.princeton.function.troilkatt.LocalHBase.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MapReduceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mapreduceRunsTheCommandPerFile() throws Exception {
		File dir = tmp.getRoot();
		String conf = start(dir);
		for(String f : new String[] {"a", "b", "c"}) write(new File(dir, "src/" + f), f + "\n");
		// The escapes keep the XML of the dataset valid; they are read back as < and >.
		String cmd = "tr a-z A-Z &lt; TROILKATT.FILE &gt; TROILKATT.OUTPUT_DIR/$(basename TROILKATT.FILE)";
		run(conf, dataset(new File(dir, "mr.xml"), dir + "/src", "TROILKATT.DIR/sink",
				stage("upper", "mapreduce", cmd, "all", "hbase"), stage("again", "mapreduce_script", cmd, "all", "hbase")), "update");
		assertEquals("C\n", read(dir + "/data/sink/c"));
		assertArrayEquals(new String[] {"a", "b", "c"}, Stage.getFileList(dir + "/data/mr/mr-001-upper", false, false, null));

		String noTable = dataset(new File(dir, "mrnotable.xml"), dir + "/src", "", stage("upper", "mapreduce", cmd, "all", "none"));
		try {
			run(conf, noTable, "update");
			fail();
		} catch(RuntimeException e) {
			assertEquals("MapReduce stage must specify a dataset table", e.getMessage());
		}
	}

	@Test
	public void mapreduceAppsRunAJar() throws Exception {
		File dir = tmp.getRoot();
		String conf = start(dir);
		File jar = new File(dir, "wordcount.jar");
		// The jar holds WordCount and its nested Map and Reduce classes, copied from the test
		// classpath.
		try(JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			for(String c : new String[] {"WordCount", "WordCount$Map", "WordCount$Reduce"}) {
				out.putNextEntry(new JarEntry("edu/princeton/function/troilkatt/pipeline/" + c + ".class"));
				out.write(WordCount.class.getResourceAsStream(c + ".class").readAllBytes());
			}
		}
		String app = jar + " " + WordCount.class.getName();
		write(new File(dir, "src/x"), "a b a");
		// elsewhere reads src and writes outside the data tree, so its own stage directory stays
		// empty.
		String apps = dataset(new File(dir, "apps.xml"), dir + "/src", "TROILKATT.DIR/sink",
				stage("count", "mapreduce_app", app + " TROILKATT.INPUT_DIR TROILKATT.OUTPUT_DIR", "all", "hbase")
				+ stage("merge", "merge_mapreduce_results", "counts", "all", "hbase")
				+ stage("elsewhere", "mapreduce_app_no_output", app + " " + dir + "/src " + dir + "/elsewhere", "all", "none"));
		run(conf, apps, "update");
		// "a b a" counts a twice and b once.
		assertEquals("a\t2\nb\t1\n", read(dir + "/data/sink/counts"));
		assertEquals("a\t2\nb\t1\n", read(dir + "/elsewhere/part-00000"));
		assertEquals(0, new File(dir + "/data/apps/apps-003-elsewhere").list().length);
		write(new File(dir, "src/y"), "b c");
		run(conf, apps, "update");
		// The counts cover both source files: a 2, b 2, c 1.
		assertEquals("a\t2\nb\t2\nc\t1\n", read(dir + "/data/sink/counts"));

		String fails = dataset(new File(dir, "appfails.xml"), dir + "/src", "", stage("fails", "mapreduce_app", dir + "/missing.jar", "all", "none"));
		run(conf, fails, "update");
		// -1 prints the newest run's logs.
		assertTrue(run(conf, fails, "print", "-1", "stderr").contains("Error opening job jar: " + dir + "/missing.jar"));
	}
}
