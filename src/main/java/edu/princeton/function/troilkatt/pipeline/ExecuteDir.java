package edu.princeton.function.troilkatt.pipeline;

import edu.princeton.function.troilkatt.TroilkattProperties;
import edu.princeton.function.troilkatt.tables.DataTable;
import edu.princeton.function.troilkatt.tables.PipelineTable;

/** Execute a command once for the input directory, e.g. <tt>cp TROILKATT.INPUT_DIR/* TROILKATT.OUTPUT_DIR</tt> */
public class ExecuteDir extends Stage {
	/** Command to execute, with TROILKATT variables */
	protected String cmd;

	public ExecuteDir(String name, String args, String outputDir, String logDir, String tmpDir,
			Stage prevStage, DataTable datasetTable, PipelineTable pipelineTable,
			TroilkattProperties troilkattProperties)
	{
		super(name, args, outputDir, logDir, tmpDir, prevStage, datasetTable, pipelineTable, troilkattProperties);
		cmd = args;
	}

	public ExecuteDir(String name, String args, String outputDir, String logDir, String tmpDir,
			Stage prevStage, DataTable datasetTable, PipelineTable pipelineTable,
			TroilkattProperties troilkattProperties,
			boolean processAll, boolean processNew, boolean processUpdated, boolean processDeleted)
	{
		super(name, args, outputDir, logDir, tmpDir, prevStage, datasetTable, pipelineTable, troilkattProperties,
				processAll, processNew, processUpdated, processDeleted);
		cmd = args;
	}

	/** Nothing is done for an empty file set */
	@Override
	public void process(String[] files, String fileset) {
		if(files.length > 0) {
			process(prevStage.getOutputDir(), files, fileset);
		}
	}

	/** Execute the command once for inputDir */
	public void process(String inputDir, String[] files, String fileset) {
		executeCmd(setTroilkattVariables(cmd, inputDir, fileset));
	}
}
