package edu.princeton.function.troilkatt.pipeline;

import edu.princeton.function.troilkatt.OsPath;
import edu.princeton.function.troilkatt.TroilkattProperties;
import edu.princeton.function.troilkatt.tables.DataTable;
import edu.princeton.function.troilkatt.tables.PipelineTable;

/** Run a MapReduce application: args are <tt>JAR [MAIN_CLASS] ARGS</tt>, with TROILKATT variables */
public class MapReduceApp extends ExecuteDir {

	public MapReduceApp(String name, String args, String outputDir, String logDir, String tmpDir,
			Stage prevStage, DataTable datasetTable, PipelineTable pipelineTable,
			TroilkattProperties troilkattProperties,
			boolean processAll, boolean processNew, boolean processUpdated, boolean processDeleted)
	{
		super(name, args, outputDir, logDir, tmpDir, prevStage, datasetTable, pipelineTable, troilkattProperties,
				processAll, processNew, processUpdated, processDeleted);
	}

	/** The application runs out of process, since such programs call System.exit */
	@Override
	public void process(String inputDir, String[] files, String fileset) {
		removeOutputDir();
		executeCmd(OsPath.join(System.getProperty("java.home"), "bin/java")
				+ " -cp '" + System.getProperty("java.class.path") + "' org.apache.hadoop.util.RunJar "
				+ setTroilkattVariables(cmd, inputDir, fileset));
		// a failed job leaves no output directory
		OsPath.mkdir(outputDir);
	}

	/** The job makes its own output directory */
	protected void removeOutputDir() {
		OsPath.rmdirR(outputDir);
	}
}
