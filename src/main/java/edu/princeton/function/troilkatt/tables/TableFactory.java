package edu.princeton.function.troilkatt.tables;

import edu.princeton.function.troilkatt.TroilkattProperties;

import java.util.logging.Logger;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;

/** Create the dataset table of a stage */
public class TableFactory {

	/**
	 * @param type none (no table) or hbase
	 * @param name table name; "" gives experiment_data
	 */
	public static DataTable newTable(String type, String name, Configuration hdfsConf, HBaseConfiguration hbConf,
			TroilkattProperties troilkattProperties, Logger logger) {
		if (type.equals("none")) {
			return null;
		}
		if (type.equals("hbase")) {
			return new DataTable(hdfsConf, hbConf, name.equals("") ? "experiment_data" : name, troilkattProperties);
		}
		logger.severe("Unknown table type: " + type);
		throw new RuntimeException("Unknown table type: " + type);
	}
}
