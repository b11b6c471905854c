/*
 * A stage that runs one shell command for each input file. The directory variables are substituted
 * once per call; then TROILKATT.FILE is replaced by each file in turn, and the result runs through
 * Stage.executeCmd. The command is the args string given to either constructor, and the second
 * constructor also chooses which file sets are processed. Deleted files are never passed to the
 * command.
 */
package edu.princeton.function.troilkatt.pipeline;

import edu.princeton.function.troilkatt.TroilkattProperties;
import edu.princeton.function.troilkatt.tables.DataTable;
import edu.princeton.function.troilkatt.tables.PipelineTable;
import edu.princeton.function.troilkatt.tables.TroilkattFile;

import java.util.ArrayList;
import java.util.HashMap;

/** Execute a command once for each input file, given as TROILKATT.FILE */
public class ExecutePerFile extends Stage {
	/** Command to execute, with TROILKATT variables */
	protected String cmd;

	public ExecutePerFile(String name, String args, String outputDir, String logDir, String tmpDir,
			Stage prevStage, DataTable datasetTable, PipelineTable pipelineTable,
			TroilkattProperties troilkattProperties)
	{
		super(name, args, outputDir, logDir, tmpDir, prevStage, datasetTable, pipelineTable, troilkattProperties);
		cmd = args;
	}

	public ExecutePerFile(String name, String args, String outputDir, String logDir, String tmpDir,
			Stage prevStage, DataTable datasetTable, PipelineTable pipelineTable,
			TroilkattProperties troilkattProperties,
			boolean processAll, boolean processNew, boolean processUpdated, boolean processDeleted)
	{
		super(name, args, outputDir, logDir, tmpDir, prevStage, datasetTable, pipelineTable, troilkattProperties,
				processAll, processNew, processUpdated, processDeleted);
		cmd = args;
	}

	@Override
	public void process(String[] files, String fileset) {
		// Substitution is done outside the loop because the directories are the same for every
		// file; an empty files array runs nothing.
		String newCmd = setTroilkattVariables(cmd, prevStage.getOutputDir(), fileset);
		for(String file : files) {
			executeCmd(setTroilkattFilename(newCmd, file));
		}
	}

	@Override
	public void processDeleted(ArrayList<TroilkattFile> outputFiles, ArrayList<String> logs, HashMap<String, Object> objects) {
		// Overrides the Stage hook without calling processFiles, so no output files, logs or
		// objects are reported for the deleted set.
		logger.severe("ExecutePerFile does not support processDeleted()");
	}
}
