/*
 * Shared HBase plumbing for the Troilkatt tables. A subclass constructor passes its names here and
 * then calls openTable with its column families, which lists the existing tables through an
 * HBaseAdmin, creates the table if it is absent, and opens it into the table field that readCell
 * uses. readCell fetches one cell, optionally capped at a timestamp. The static helpers turn
 * newline-separated lists and tab-separated fingerprint maps to and from bytes. Each HBase failure
 * is logged as severe and rethrown as a RuntimeException.
 */
package edu.princeton.function.troilkatt.tables;

import edu.princeton.function.troilkatt.TroilkattProperties;

import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Logger;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;

/** Base of the Troilkatt HBase tables */
public class Table {
	protected Logger logger;
	protected String tableName;
	/** Opened by the subclass */
	protected HTable table;
	protected TroilkattProperties troilkattProperties;
	protected HBaseConfiguration hbConfig;

	public Table(Configuration hdfsConfig, HBaseConfiguration hbConfig, String type, String tableName,
			TroilkattProperties troilkattProperties) {
		// The logger is named by table type, so the data and pipeline tables log under
		// troilkatt.table-data and troilkatt.table-pipeline.
		logger = Logger.getLogger("troilkatt.table-" + type);
		this.hbConfig = hbConfig;
		this.tableName = tableName;
		this.troilkattProperties = troilkattProperties;
	}

	protected HBaseAdmin getHBAdm() {
		try {
			// Each call builds a new admin from hbConfig; openTable uses one admin both to list
			// the tables and to create the table.
			return new HBaseAdmin(hbConfig);
		} catch (MasterNotRunningException e) {
			logger.severe("HBase master is not running");
			throw new RuntimeException(e);
		} catch (ZooKeeperConnectionException e) {
			logger.severe("Could not connect to ZooKeeper");
			throw new RuntimeException(e);
		}
	}

	protected HTableDescriptor[] getTablenames(HBaseAdmin hbAdm) {
		try {
			return hbAdm.listTables();
		} catch (IOException e) {
			logger.severe("Could not list HBase tables");
			throw new RuntimeException(e);
		}
	}

	protected boolean tableInList(String name, HTableDescriptor[] tables) {
		for (HTableDescriptor t : tables) {
			// Exact, case-sensitive match on the table name.
			if (t.getNameAsString().equals(name)) {
				return true;
			}
		}
		return false;
	}

	/** Create a table whose families keep every version, so older timestamps can be read */
	protected void createTable(HBaseAdmin hbAdm, String name, HColumnDescriptor[] columns) {
		HTableDescriptor desc = new HTableDescriptor(name);
		for (HColumnDescriptor c : columns) {
			// Without this HBase keeps only a few versions per cell, and readCell could not reach
			// older runs by timestamp.
			c.setMaxVersions(Integer.MAX_VALUE);
			desc.addFamily(c);
		}
		try {
			hbAdm.createTable(desc);
		} catch (IOException e) {
			logger.severe("Could not create table: " + name);
			throw new RuntimeException(e);
		}
	}

	/** Open the table, after creating it with the given families if it does not exist */
	protected void openTable(String[] families) {
		HBaseAdmin hbAdm = getHBAdm();
		// Families are set only when the table is created, so an existing table keeps its own
		// families even if the list passed in differs.
		if (!tableInList(tableName, getTablenames(hbAdm))) {
			logger.fine("Creating new table: " + tableName);
			HColumnDescriptor[] columns = new HColumnDescriptor[families.length];
			for (int i = 0; i < families.length; i++) {
				columns[i] = new HColumnDescriptor(Bytes.toBytes(families[i]));
			}
			createTable(hbAdm, tableName, columns);
		}
		try {
			// Until this succeeds the table field is null, and readCell and the subclasses' puts
			// cannot work.
			table = new HTable(hbConfig, tableName);
		} catch (IOException e) {
			logger.severe("Could not open table: " + tableName);
			throw new RuntimeException(e);
		}
	}

	/**
	 * @param timestamp -1 for the newest version, else the newest at or before it
	 * @return cell value, or null if there is none
	 */
	protected byte[] readCell(String row, String family, String qualifier, long timestamp) {
		Get get = new Get(Bytes.toBytes(row));
		get.addColumn(Bytes.toBytes(family), Bytes.toBytes(qualifier));
		try {
			if (timestamp != -1) {
				// The upper bound of setTimeRange is exclusive, so adding one includes a version
				// written exactly at timestamp. For example, 1000 reads versions 0 to 1000, and
				// the Get returns the newest of them.
				get.setTimeRange(0, timestamp + 1);
			}
			Result result = table.get(get);
			// This is null when no version falls in the range; callers turn that into an empty
			// list or map, or into an error.
			return result.getValue(Bytes.toBytes(family), Bytes.toBytes(qualifier));
		} catch (IOException e) {
			logger.severe("Could not read cell " + family + " of row " + row + " in table " + tableName);
			throw new RuntimeException(e);
		}
	}

	/** Newline-separated list to strings */
	public static String[] bytes2strlist(byte[] bytes) {
		String s = Bytes.toString(bytes);
		// Splitting "" would give one empty name, so an empty list, stored as "", comes back with
		// no entries.
		if (s.isEmpty()) {
			return new String[0];
		}
		// split drops trailing empty strings, so "a\nb\n" gives [a, b].
		return s.split("\n");
	}

	/** Fingerprint map to lines of name<TAB>fingerprint */
	public static byte[] fpDict2bytes(HashMap<String, String> fps) {
		StringBuilder sb = new StringBuilder();
		for (String name : fps.keySet()) {
			sb.append(name).append("\t").append(fps.get(name)).append("\n");
		}
		return Bytes.toBytes(sb.toString());
	}

	public static HashMap<String, String> bytes2FPDict(byte[] bytes) {
		HashMap<String, String> fps = new HashMap<String, String>();
		for (String line : bytes2strlist(bytes)) {
			// "f.txt\tabc" maps f.txt to abc. A later line with the same name overwrites the
			// earlier one.
			String[] parts = line.split("\t");
			fps.put(parts[0], parts[1]);
		}
		return fps;
	}
}
