package edu.princeton.function.troilkatt.crawlers;

import edu.princeton.function.troilkatt.TroilkattProperties;
import edu.princeton.function.troilkatt.pipeline.Stage;
import edu.princeton.function.troilkatt.tables.DataTable;
import edu.princeton.function.troilkatt.tables.PipelineTable;
import edu.princeton.function.troilkatt.tables.TroilkattFile;

import java.util.ArrayList;
import java.util.HashMap;

/** Source of a dataset: a stage with no previous stage that processes all files */
public class Crawler extends Stage {

	public Crawler(String name, String args, String outputDir, String logDir, String tmpDir,
			DataTable datasetTable, PipelineTable pipelineTable, TroilkattProperties troilkattProperties)
	{
		super(name, args, outputDir, logDir, tmpDir, null, datasetTable, pipelineTable, troilkattProperties);
	}

	/** Crawl at timestamp; the crawled files are kept as a stage's output */
	public void crawl2(long timestamp) {
		process2(timestamp);
	}

	@Override
	public boolean isCrawler() {
		return true;
	}

	/** There are no input files */
	@Override
	public void processAll(ArrayList<TroilkattFile> outputFiles, ArrayList<String> logs, HashMap<String, Object> objects) {
		processFiles(new String[0], "all", outputFiles, logs, objects);
	}
}
