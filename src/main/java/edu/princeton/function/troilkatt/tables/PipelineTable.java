package edu.princeton.function.troilkatt.tables;

import edu.princeton.function.troilkatt.OsPath;
import edu.princeton.function.troilkatt.TroilkattProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;

/** Per stage file lists, fingerprints, logs and objects, a row per stage and a version per run */
public class PipelineTable extends Table {

	public PipelineTable(Configuration hdfsConfig, HBaseConfiguration hbConfig, TroilkattProperties troilkattProperties) {
		super(hdfsConfig, hbConfig, "pipeline", "pipeline", troilkattProperties);
		openTable(new String[] {"all", "new", "updated", "deleted", "fingerprints", "logs", "objects"});
	}

	/**
	 * Save a stage's run in one put.
	 * @param logs log file name to content
	 * @param objects object name to content (byte[]); written only when there are some, so a run
	 * that made none hands the earlier objects on
	 */
	public void update(String stageName, ArrayList<TroilkattFile> allFiles, ArrayList<TroilkattFile> newFiles,
			ArrayList<TroilkattFile> updatedFiles, ArrayList<TroilkattFile> deletedFiles,
			HashMap<String, String> fingerprints, HashMap<String, byte[]> logs, HashMap<String, Object> objects,
			long timestamp) {
		Put update = new Put(Bytes.toBytes(stageName));
		update.add(Bytes.toBytes("all"), null, timestamp, TroilkattFile.troilkattfilearray2bytes(allFiles));
		update.add(Bytes.toBytes("new"), null, timestamp, TroilkattFile.troilkattfilearray2bytes(newFiles));
		update.add(Bytes.toBytes("updated"), null, timestamp, TroilkattFile.troilkattfilearray2bytes(updatedFiles));
		update.add(Bytes.toBytes("deleted"), null, timestamp, TroilkattFile.troilkattfilearray2bytes(deletedFiles));
		update.add(Bytes.toBytes("fingerprints"), null, timestamp, fpDict2bytes(fingerprints));
		try {
			update.add(Bytes.toBytes("logs"), null, timestamp, serialize(logs));
			if (!objects.isEmpty()) {
				update.add(Bytes.toBytes("objects"), null, timestamp, serialize(objects));
			}
			table.put(update);
		} catch (IOException e) {
			logger.severe("Could not save stage to pipeline table: " + stageName);
			throw new RuntimeException(e);
		}
	}

	/** @param fileset all, new, updated or deleted */
	public ArrayList<TroilkattFile> getHbaseFilelist(String stageName, String fileset, long timestamp) {
		byte[] cellValue = readCell(stageName, fileset, "", timestamp);
		if (cellValue == null) {
			return new ArrayList<TroilkattFile>();
		}
		return TroilkattFile.strlist2troilkattfilearray(bytes2strlist(cellValue),
				troilkattProperties.get("troilkatt.hdfs.rootdir"), timestamp == -1 ? null : timestamp, logger);
	}

	public HashMap<String, String> getFingerprints(String stageName, long timestamp) {
		byte[] cellValue = readCell(stageName, "fingerprints", "", timestamp);
		if (cellValue == null) {
			return new HashMap<String, String>();
		}
		return bytes2FPDict(cellValue);
	}

	/** Save the stage's log files of that run in dir */
	public void downloadStageOutput(String stageName, String dir, long timestamp) {
		writeFiles(readMap(stageName, "logs", timestamp), dir);
	}

	/** Print each log file whose name contains filter (all when null) */
	public void printLogfiles(String stageName, long timestamp, String filter) {
		TreeMap<String, byte[]> logs = new TreeMap<String, byte[]>(readMap(stageName, "logs", timestamp));
		for (String name : logs.keySet()) {
			if (filter == null || name.contains(filter)) {
				System.out.printf("LOGFILE: %s\n%s\n", name, Bytes.toString(logs.get(name)));
			}
		}
	}

	/** Save the stage's objects in dir, a file each */
	public void downloadStageObjects(String stageName, String dir, long timestamp) {
		writeFiles(readMap(stageName, "objects", timestamp), dir);
	}

	private void writeFiles(HashMap<String, byte[]> files, String dir) {
		for (String name : files.keySet()) {
			try {
				Files.write(Paths.get(OsPath.join(dir, name)), files.get(name));
			} catch (IOException e) {
				logger.severe("Could not write file: " + OsPath.join(dir, name));
				throw new RuntimeException(e);
			}
		}
	}

	private static byte[] serialize(Object map) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(map);
		out.close();
		return bytes.toByteArray();
	}

	/** A serialized map of the given family; empty when there is none */
	@SuppressWarnings("unchecked")
	private HashMap<String, byte[]> readMap(String stageName, String family, long timestamp) {
		byte[] cellValue = readCell(stageName, family, "", timestamp);
		if (cellValue == null) {
			return new HashMap<String, byte[]>();
		}
		try {
			return (HashMap<String, byte[]>) new ObjectInputStream(new ByteArrayInputStream(cellValue)).readObject();
		} catch (IOException | ClassNotFoundException e) {
			logger.severe("Could not read " + family + " of stage " + stageName);
			throw new RuntimeException(e);
		}
	}
}
