package edu.princeton.function.troilkatt.tables;

import edu.princeton.function.troilkatt.OsPath;
import edu.princeton.function.troilkatt.TroilkattProperties;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;

/** A stage's output files: a row per file name, a version per stage timestamp */
public class DataTable extends Table {

	public DataTable(Configuration hdfsConfig, HBaseConfiguration hbConfig, String tableName, TroilkattProperties troilkattProperties) {
		super(hdfsConfig, hbConfig, "data", tableName, troilkattProperties);
		openTable(new String[] {"data"});
	}

	/** Save the content of a file as its version at timestamp */
	public void saveFile(TroilkattFile file, long timestamp) {
		Put update = new Put(Bytes.toBytes(file.filename));
		try {
			update.add(Bytes.toBytes("data"), null, timestamp, Files.readAllBytes(Paths.get(file.dir, file.filename)));
			table.put(update);
		} catch (IOException e) {
			logger.severe("Could not save file to data table: " + file.filename);
			throw new RuntimeException(e);
		}
	}

	/** Write the version at or before the file's timestamp (the newest when null) as dir/<basename> */
	public void downloadFile(TroilkattFile file, String dir) {
		byte[] data = readCell(file.filename, "data", "", file.timestamp == null ? -1 : file.timestamp);
		if (data == null) {
			logger.severe("File not found in data table: " + file.filename);
			throw new RuntimeException("File not found in data table: " + file.filename);
		}
		try {
			Files.write(Paths.get(dir, OsPath.basename(file.filename)), data);
		} catch (IOException e) {
			logger.severe("Could not write file: " + OsPath.join(dir, OsPath.basename(file.filename)));
			throw new RuntimeException(e);
		}
	}
}
