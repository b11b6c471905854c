package edu.princeton.function.troilkatt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.LocalHBaseCluster;
import org.apache.hadoop.hbase.zookeeper.MiniZooKeeperCluster;

/** Test helpers: one in-process HBase per test JVM (ZooKeeper on 2181), settings and dataset files */
public class LocalHBase {
	static boolean started = false;

	/** Start HBase once, and return a new settings file with its directories below dir */
	public static String start(File dir) throws Exception {
		if(!started) {
			File root = Files.createTempDirectory("hbase").toFile();
			Configuration conf = HBaseConfiguration.create();
			conf.set("hbase.rootdir", root.toURI().toString());
			conf.setInt("hbase.master.info.port", -1);
			conf.setInt("hbase.regionserver.info.port", -1);
			MiniZooKeeperCluster zk = new MiniZooKeeperCluster();
			zk.setClientPort(2181);
			zk.startup(new File(root, "zookeeper"));
			new LocalHBaseCluster(conf, 1, 1).startup();
			started = true;
		}
		return write(new File(dir, "troilkatt.properties"), "troilkatt.dir=" + dir + "/data\ntroilkatt.logdir=" + dir
				+ "/log\ntroilkatt.tmpdir=" + dir + "/tmp\ntroilkatt.hdfs.rootdir=" + dir + "/data\ntroilkatt.sink.table=sink\n");
	}

	public static String write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
		return file.getPath();
	}

	public static String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()));
	}

	/** Dataset XML: a file_crawler of sourceDir with an hbase table, the given stages, and a sink */
	public static String dataset(File file, String sourceDir, String sinkDir, String... stages) throws IOException {
		return write(file, "<dataset><source><name>src</name><type>file_crawler</type><arguments>" + sourceDir
				+ "</arguments><table-type>hbase</table-type></source>" + String.join("", stages)
				+ "<sink><name>" + file.getName() + "</name><outputdir>" + sinkDir + "</outputdir></sink></dataset>");
	}

	public static String stage(String name, String type, String args, String filelist, String tableType) {
		return "<stage><name>" + name + "</name><type>" + type + "</type><arguments>" + args + "</arguments><filelist>"
				+ filelist + "</filelist><table-type>" + tableType + "</table-type></stage>";
	}

	/** Run Troilkatt, and return what it printed on stdout */
	public static String run(String... argv) {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			Troilkatt.main(argv);
		} finally {
			System.setOut(stdout);
		}
		return out.toString();
	}
}
