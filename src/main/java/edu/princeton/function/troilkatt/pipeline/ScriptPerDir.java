package edu.princeton.function.troilkatt.pipeline;

import edu.princeton.function.troilkatt.OsPath;
import edu.princeton.function.troilkatt.TroilkattProperties;
import edu.princeton.function.troilkatt.tables.DataTable;
import edu.princeton.function.troilkatt.tables.PipelineTable;

import java.util.HashMap;

/** Execute a script once for the entire directory. The script is expected to take the input 
 * directory as argument, i.e., <tt>script.py -o output_directory input_directory</tt> */
public class ScriptPerDir extends ExecuteDir {
	
	/** Is object input/output supported? */
	public boolean saveObjects = false;
	/** Object input directory */
	public String objectInputDir = null;
	/** Object output directory */
	protected String objectOutputDir = null;
	
	public ScriptPerDir(String name, String args, String stageDir, String logDir,
			String tmpDir, Stage prevStage, DataTable datasetTable, PipelineTable pipelineTable, 
			TroilkattProperties troilkattProperties)
	{
		super(name, args, stageDir, logDir, tmpDir, prevStage, datasetTable, pipelineTable, 
				troilkattProperties);
		initStage();
	}
	
	public ScriptPerDir(String name, String args, String stageDir, String logDir,
			String tmpDir, Stage prevStage, DataTable datasetTable, PipelineTable pipelineTable, 
			TroilkattProperties troilkattProperties, 
			boolean processAll, boolean processNew, boolean processUpdated, boolean processDeleted)
	{
		super(name, args, stageDir, logDir, tmpDir, prevStage, datasetTable, pipelineTable, 
				troilkattProperties, processAll, processNew, processUpdated, processDeleted);
		initStage();
	}
	
	/** Check command. Make sure command is in the right format and update it 
	 *  if needed */
	private void initStage() {
		// Splitting on single spaces keeps empty parts from repeated spaces, and they are copied
		// back as extra spaces. An all-space command gives no parts and is rejected.
		String[] cmdParts = cmd.split(" ");
		String newCmd = null;
		
		// make sure script is specified 
		int firstArgument;
		if(cmdParts.length < 1) {
			logger.severe("Troilkatt script to execute is not specified");
			throw new RuntimeException("Troilkatt script to execute is not specified");
		} else if(OsPath.basename(cmdParts[0]).startsWith("python")) {
			newCmd = cmdParts[0] + " " + cmdParts[1];
			firstArgument = 2;
		}
		else {
			newCmd = "python " + cmdParts[0];
			firstArgument = 1;
		}
		
		// make sure options are specified 
		newCmd += " -c " + troilkattProperties.getConfigFile();
		
		// always save objects
		newCmd += " -i TROILKATT.OBJECT_INPUT_DIR -o TROILKATT.OBJECT_OUTPUT_DIR"
				 + " TROILKATT.INPUT_DIR TROILKATT.OUTPUT_DIR" 
            	 + " TROILKATT.LOG_DIR";
		// Objects are always on for this stage, so every process() call creates the object
		// directories and downloads the stage objects.
		saveObjects = true;
				
		for(int i=firstArgument; i<cmdParts.length; i++) {
			newCmd += " " + cmdParts[i];
		}
		
		cmd = newCmd;
	}
	
	@Override
	public void process(String inputDir, String[] files, String fileset)
	{
		logger.finest(String.format("process(%s, %s...%s)", inputDir, outputDir, timestamp));
		
		// Placeholders are filled in a per-call copy, so cmd keeps them for the next call.
		String dirCmd = setTroilkattVariables(cmd, inputDir, fileset);
		
		if(saveObjects) {
			// The directories must be set before substitution, which reads these fields. The
			// download runs before the script so that it sees its inputs.
			initObjectDirs(timestamp);
			pipelineTable.downloadStageObjects(name, objectInputDir, -1L);
			dirCmd = setObjectDirVariables(dirCmd);
		}
		
		executeCmd(dirCmd);
	}
	
	@Override
	public void getObjects(HashMap<String, Object> map) {
		if(!saveObjects) {
			return;
		}
		
		ScriptPerFile.getObjects(objectOutputDir, map, logger);
	}
	
	/**
	 * Create and clean (if needed) object input and output directories
	 */
	public void initObjectDirs(long timestamp) {
		// Directories are keyed by timestamp. Any existing one is removed so that files left by an
		// earlier run with the same timestamp are not read back.
		objectInputDir = OsPath.join(stageTmpDir, "input-objects/"+String.valueOf(timestamp));
		if(OsPath.isdir(objectInputDir))
		{
			OsPath.rmdirR(objectInputDir);
		}
        if(!OsPath.mkdir(objectInputDir))
		{
        	logger.severe("Failed to create object input directory: " + objectInputDir);
        	throw new RuntimeException("mkdir failed");
		}
        
        objectOutputDir = OsPath.join(stageTmpDir, "output-objects/"+String.valueOf(timestamp));
		if(OsPath.isdir(objectOutputDir))
		{
			OsPath.rmdirR(objectOutputDir);
		}
        if(!OsPath.mkdir(objectOutputDir))
		{
        	logger.severe("Failed to create object output directory: " + objectOutputDir);
        	throw new RuntimeException("mkdir failed");
		}
	}
	
	/**
	 * Set TROILKATT.OBJECT_INPUT_DIR and TROILKATT.OBJECT_OUTPUT_DIR in the command 
	 * to the local directories used by this stage
	 */
	public String setObjectDirVariables(String cmd) {
		return ScriptPerFile.setObjectDirVariables(cmd, objectInputDir, objectOutputDir);
	}
	
	/** Free Java objects */
	public void deleteJavaObjects(String objectInputDir) {
		// Only files whose names appear in JAVA_OBJECTS are deleted.
		ScriptPerFile.deleteObjects(objectInputDir, logger);
	}
}
