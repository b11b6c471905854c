/*
 * Connects an admin client to HBase, then makes two passes over a fixed table list, first
 * disabling each table and then deleting each one; any failure ends the run with an unchecked
 * exception.
 */
package edu.princeton.function.troilkatt;

import java.io.IOException;

import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Disables and deletes the sink, pipeline and experiment data tables in HBase.
 */
public class ZonkHbase {

	public static void main(String[] argv) {
		
		HBaseConfiguration hbConfig = new HBaseConfiguration();
		HBaseAdmin hbAdm = null;
		try {
			// Wrapped unchecked because main declares no exceptions.
			hbAdm = new HBaseAdmin(hbConfig);
		} catch (MasterNotRunningException e) {
			throw new RuntimeException(e);
		} catch (ZooKeeperConnectionException e) {
			throw new RuntimeException(e);
		}
	    
	    String[] tables = {"sink", "pipeline", "experiment_data"};
		try {
			// HBase only deletes disabled tables, so this pass must finish first; a failure here
			// leaves earlier tables disabled but not deleted.
			for (String t : tables) {
				hbAdm.disableTable(Bytes.toBytes(t));
			}
		} catch (IOException e) {
			System.err.println("Could not disable table");
			throw new RuntimeException(e);
		}
	    
	    try {
			for (String t : tables) {
				hbAdm.deleteTable(t);
			}
		} catch (IOException e) {
			System.err.println("Could not disable table");
			throw new RuntimeException(e);

		}
		
		System.out.println("\nDone\n");
		return;
	}
}
