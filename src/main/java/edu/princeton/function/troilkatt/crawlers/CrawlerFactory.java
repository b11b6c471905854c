/*
 * Maps a crawler type string to a Crawler. The only known type is "file_crawler", which builds a
 * FileCrawler from the other arguments passed through unchanged.
 */
package edu.princeton.function.troilkatt.crawlers;

import edu.princeton.function.troilkatt.TroilkattProperties;
import edu.princeton.function.troilkatt.tables.DataTable;
import edu.princeton.function.troilkatt.tables.PipelineTable;

import java.util.logging.Logger;

/** Create new Crawler objects */
public class CrawlerFactory {

	public static Crawler newCrawler(String type, String name, String args,
			String outputDir, String logDir, String tmpDir,
			DataTable datasetTable, PipelineTable pipelineTable,
			TroilkattProperties troilkattProperties, Logger logger)
	{
		if(type.equals("file_crawler")) {
			return new FileCrawler(name, args, outputDir, logDir, tmpDir, datasetTable, pipelineTable, troilkattProperties);
		}

		// Any other type, including a different case such as "File_crawler", is logged and fails
		// with a RuntimeException instead of returning null.
		logger.severe("Unknown crawler: " + type);
		throw new RuntimeException("Unknown crawler: " + type);
	}
}
