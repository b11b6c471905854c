/*
 * Changes two steps of MapReduceApp. The empty removeOutputDir leaves outputDir and its files in
 * place before the job runs. getOutputFiles reports nothing, so processFiles adds no output files
 * and the run records no new or updated files.
 */
package edu.princeton.function.troilkatt.pipeline;

import edu.princeton.function.troilkatt.TroilkattProperties;
import edu.princeton.function.troilkatt.tables.DataTable;
import edu.princeton.function.troilkatt.tables.PipelineTable;

/** A MapReduce application that writes elsewhere: outputDir is kept and no files are reported */
public class MapReduceAppNoOutput extends MapReduceApp {

	public MapReduceAppNoOutput(String name, String args, String outputDir, String logDir, String tmpDir,
			Stage prevStage, DataTable datasetTable, PipelineTable pipelineTable,
			TroilkattProperties troilkattProperties,
			boolean processAll, boolean processNew, boolean processUpdated, boolean processDeleted)
	{
		super(name, args, outputDir, logDir, tmpDir, prevStage, datasetTable, pipelineTable, troilkattProperties,
				processAll, processNew, processUpdated, processDeleted);
	}

	@Override
	protected void removeOutputDir() {
	}

	@Override
	public String[] getOutputFiles(boolean fullPath) {
		// An empty array rather than null, so the loops in Stage that go over it simply run zero
		// times.
		return new String[0];
	}
}
