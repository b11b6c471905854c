/*
 * Command-line entry point that runs one command on one or more datasets. It checks the command
 * and its argument count, then parses the timestamp. It then builds the properties, the Hadoop and
 * HBase configurations and the pipeline and sink tables, and opens either one dataset XML or every
 * dataset listed in a file. Finally it runs the same command on each dataset in turn. Any bad
 * argument ends the process through usage, so the indexing that follows relies on that check
 * having passed.
 */
package edu.princeton.function.troilkatt;

import edu.princeton.function.troilkatt.tables.PipelineTable;
import edu.princeton.function.troilkatt.tables.SinkTable;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;

/** Run a command on datasets: a dataset XML, or a file that lists one per line */
public class Troilkatt {
	static final String USAGE = "Usage: Troilkatt CONFIG DATASETS COMMAND [ARGS]\n"
			+ "  update\n"
			+ "  recover TIMESTAMP\n"
			+ "  logs OUTPUT_DIR TIMESTAMP\n"
			+ "  print TIMESTAMP [FILTER]\n"
			+ "  download OUTPUT_DIR TIMESTAMP FILESET\n"
			+ "  download-stage STAGE OUTPUT_DIR TIMESTAMP FILESET\n"
			+ "TIMESTAMP -1 is the newest; FILESET is all, new, updated or deleted";

	public static void main(String[] argv) {
		Logger logger = Logger.getLogger("troilkatt");
		// argv.length < 3 is checked first, so argv[2] is only read when it exists; the count
		// passed leaves out CONFIG, DATASETS and COMMAND, e.g. "print" with five arguments gives
		// 2.
		if(argv.length < 3 || !validArguments(argv[2], argv.length - 3)) {
			usage();
		}
		// timestamp argument of each command
		int tsIndex = argv[2].equals("recover") || argv[2].equals("print") ? 3 : argv[2].equals("download-stage") ? 5 : 4;
		long timestamp = System.currentTimeMillis();
		// update keeps the current time; every other command replaces it with its TIMESTAMP
		// argument, e.g. argv[5] for download-stage.
		if(!argv[2].equals("update")) {
			try {
				// A non-numeric timestamp exits through usage; -1 parses and is passed on
				// unchanged.
				timestamp = Long.parseLong(argv[tsIndex]);
			} catch(NumberFormatException e) {
				usage();
			}
		}

		TroilkattProperties troilkattProperties = new TroilkattProperties(argv[0]);
		Configuration hdfsConf = new Configuration();
		HBaseConfiguration hbConf = new HBaseConfiguration();
		PipelineTable pipelineTable = new PipelineTable(hdfsConf, hbConf, troilkattProperties);
		SinkTable sinkTable = new SinkTable(hdfsConf, hbConf, troilkattProperties);
		ArrayList<DataSet> datasets = new ArrayList<DataSet>();
		if(argv[1].endsWith(".xml")) {
			datasets.add(DataSet.openDataset(argv[1], troilkattProperties, pipelineTable, sinkTable, hdfsConf, hbConf, logger));
		} else {
			datasets = DataSet.openDatasets(argv[1], troilkattProperties, pipelineTable, sinkTable, hdfsConf, hbConf, logger);
		}

		if(argv[2].equals("update")) {
			System.out.println("Update timestamp: " + timestamp);
		}
		for(DataSet d : datasets) {
			switch(argv[2]) {
			case "update": d.update(timestamp); break;
			case "recover": d.recover(timestamp); break;
			case "logs": d.downloadLogfiles(argv[3], timestamp); break;
			// FILTER is optional, so null is passed when only TIMESTAMP is given.
			case "print": d.printLogfiles(timestamp, argv.length > 4 ? argv[4] : null); break;
			case "download": d.downloadFiles(argv[3], timestamp, argv[5]); break;
			// Only download-stage can reach the default branch, since validArguments rejects every
			// other command; argv[6] is its FILESET.
			default: d.downloadStageFiles(argv[3], argv[4], timestamp, argv[6]);
			}
		}
	}

	/** Is nArgs a right number of arguments for command? */
	static boolean validArguments(String command, int nArgs) {
		switch(command) {
		case "update": return nArgs == 0;
		case "recover": return nArgs == 1;
		case "logs": return nArgs == 2;
		case "print": return nArgs == 1 || nArgs == 2;
		case "download": return nArgs == 3;
		case "download-stage": return nArgs == 4;
		default: return false;
		}
	}

	static void usage() {
		System.err.println(USAGE);
		// Exits with status 1, so callers in main never continue past a usage call.
		System.exit(1);
	}
}
