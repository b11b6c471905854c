package edu.princeton.function.troilkatt.crawlers;

import edu.princeton.function.troilkatt.OsPath;
import edu.princeton.function.troilkatt.TroilkattProperties;
import edu.princeton.function.troilkatt.tables.DataTable;
import edu.princeton.function.troilkatt.tables.PipelineTable;

import java.io.IOException;

/** Crawl a local directory (args) */
public class FileCrawler extends Crawler {

	public FileCrawler(String name, String args, String outputDir, String logDir, String tmpDir,
			DataTable datasetTable, PipelineTable pipelineTable, TroilkattProperties troilkattProperties)
	{
		super(name, args, outputDir, logDir, tmpDir, datasetTable, pipelineTable, troilkattProperties);
	}

	/** Copy all files of the directory into outputDir. process2 has emptied it, so the files that
	 * are gone from the directory are gone there too. */
	@Override
	public void process(String[] files, String fileset) {
		for(String file : getFileList(args, true, false, logger)) {
			try {
				OsPath.copy(file, OsPath.join(outputDir, OsPath.basename(file)));
			} catch(IOException e) {
				logger.severe("Could not copy file: " + file);
				throw new RuntimeException(e);
			}
		}
	}
}
