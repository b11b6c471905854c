package edu.princeton.function.troilkatt.tables;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.apache.hadoop.hbase.util.Bytes;

/** A stored file: its name relative to troilkatt.dir, which is also its row in a data table */
public class TroilkattFile {
	/** Path relative to dir, e.g. geo/geo-001-filter/GSE1.pcl */
	public String filename;
	/** Directory the name is resolved against */
	public String dir;
	/** Version of the file; null for the newest */
	public Long timestamp;

	public TroilkattFile(String filename, String dir, Long timestamp) {
		this.filename = filename;
		this.dir = dir;
		this.timestamp = timestamp;
	}

	/** Equal by name, so an updated version replaces the old one in a list */
	@Override
	public boolean equals(Object o) {
		return (o instanceof TroilkattFile) && ((TroilkattFile) o).filename.equals(filename);
	}

	@Override
	public int hashCode() {
		return filename.hashCode();
	}

	/** The filenames, one a line */
	public static byte[] troilkattfilearray2bytes(ArrayList<TroilkattFile> files) {
		StringBuilder sb = new StringBuilder();
		for (TroilkattFile f : files) {
			sb.append(f.filename).append("\n");
		}
		return Bytes.toBytes(sb.toString());
	}

	public static ArrayList<TroilkattFile> strlist2troilkattfilearray(String[] names, String dir, Long timestamp, Logger logger) {
		ArrayList<TroilkattFile> files = new ArrayList<TroilkattFile>();
		for (String n : names) {
			files.add(new TroilkattFile(n, dir, timestamp));
		}
		logger.finest("Files in list: " + files.size());
		return files;
	}
}
