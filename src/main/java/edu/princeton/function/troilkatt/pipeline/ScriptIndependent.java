package edu.princeton.function.troilkatt.pipeline;

import edu.princeton.function.troilkatt.TroilkattProperties;
import edu.princeton.function.troilkatt.tables.DataTable;
import edu.princeton.function.troilkatt.tables.PipelineTable;

/** A python script run once each time the stage runs, whatever the input */
public class ScriptIndependent extends ExecuteDir {

	public ScriptIndependent(String name, String args, String outputDir, String logDir, String tmpDir,
			Stage prevStage, DataTable datasetTable, PipelineTable pipelineTable,
			TroilkattProperties troilkattProperties,
			boolean processAll, boolean processNew, boolean processUpdated, boolean processDeleted)
	{
		super(name, args, outputDir, logDir, tmpDir, prevStage, datasetTable, pipelineTable, troilkattProperties,
				processAll, processNew, processUpdated, processDeleted);
		if(cmd.indexOf("python") == -1) {
			cmd = "python " + cmd;
		}
	}

	/** Run also for an empty file set */
	@Override
	public void process(String[] files, String fileset) {
		process(prevStage.getOutputDir(), files, fileset);
	}
}
