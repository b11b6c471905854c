package edu.princeton.function.troilkatt.pipeline;

import edu.princeton.function.troilkatt.OsPath;
import edu.princeton.function.troilkatt.TroilkattProperties;
import edu.princeton.function.troilkatt.tables.DataTable;
import edu.princeton.function.troilkatt.tables.PipelineTable;
import edu.princeton.function.troilkatt.tables.TroilkattFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

/** Execute a script once for each file in the previous stage.  The script is expected to accept 
 * two arguments: the output directory and the input file name, 
 * e.g., <tt>script.py -o output_directory input_file_name</tt>.*/ 
public class ScriptPerFile extends ExecutePerFile {
	
	/** Is object input/output supported? */
	protected boolean saveObjects = false;
	/** Object input directory */
	protected String objectInputDir = null;
	/** Object output directory */
	protected String objectOutputDir = null;
	
	/** Java objects that can be saved/read */
	protected static final String[] JAVA_OBJECTS = {"fingerprints"};
	
	/** Initialize stage. */
	public ScriptPerFile(String name, String args, String stageDir, String logDir,
			String tmpDir, Stage prevStage, DataTable datasetTable, PipelineTable pipelineTable, 
			TroilkattProperties troilkattProperties)
	{
		super(name, args, stageDir, logDir, tmpDir, prevStage, datasetTable, pipelineTable, 
				troilkattProperties);
		initStage();
	}
	
	public ScriptPerFile(String name, String args, String stageDir, String logDir,
			String tmpDir, Stage prevStage, DataTable datasetTable, PipelineTable pipelineTable, 
			TroilkattProperties troilkattProperties, 
			boolean processAll, boolean processNew, boolean processUpdated, boolean processDeleted)
	{
		super(name, args, stageDir, logDir, tmpDir, prevStage, datasetTable, pipelineTable, 
				troilkattProperties, processAll, processNew, processUpdated, processDeleted);
		initStage();
	}
	
	/** Check command. Make sure command is in the right format and update it if 
	 *  needed */
	private void initStage() {
		
		// make sure the script is preceded by Python 
		if(cmd.indexOf("python") == -1) {
			// This is a substring test, so "python" anywhere in the command, even inside a path,
			// stops the prefix.
			cmd = "python " + cmd;
		}
		
		// objects are only saved if the command has object input and output options
		if(cmd.indexOf(" -i ") != -1 && cmd.indexOf(" -o ") != -1) {
			saveObjects = true;
		}
	}
	
	/**
	 * Process all files in the input directory. 
	 */
	@Override
	public void processAll(
			ArrayList<TroilkattFile> outputFiles, ArrayList<String> logs, 
			HashMap<String, Object> objects)
	{
		logger.finest("Process all files");
		
		String[] files = prevStage.getAllFiles(true);
		// Output files, logs and objects are collected only after every file has been run.
		process(files, "all");
		
		for(String outputFileName : getOutputFiles(false)) 
		{
			outputFiles.add(createTroilkattFile(this.outputDir, outputFileName));
		}
		
		// get results of processing 
		for(String logFile : getLogfiles(true)) {
			logs.add(logFile);
		}
		
		getObjects(objects);
	}
	
	/**
	 * Process messages about deleted files
	 */
	@Override
	public void processDeleted(
			ArrayList<TroilkattFile> deletedFiles, ArrayList<String> logs, 
			HashMap<String, Object> objects)
	{
		// Only logs. The deleted-file, log and object lists are left unchanged.
		logger.severe("ExecutePerFile does not support processDeleted()");
	}
	
	/**
	 * Execute the command once for each of the given files
	 * 
	 * @param files Names of files to process
	 * @param fileset Name of the file set
	 */
	@Override
	public void process(String[] files, String fileset)
	{
		logger.finest(String.format("execute_per_file(%s...%s)", outputDir, timestamp));
	
		// set command line variables 
		String newCmd = setTroilkattVariables(cmd, prevStage.getOutputDir(), fileset);
		
		if(saveObjects) {
			// Created once per call, before the loop, so all files share the same object
			// directories. Unlike ScriptPerDir.initObjectDirs, existing directories are not
			// removed first.
			createObjectDirs();
			newCmd = setObjectDirVariables(newCmd);
		}
		
		// process each file individually 
		for(String file : files) {
			// Each file starts from the shared template, so file names never build up across
			// iterations.
			String fileCmd = setTroilkattFilename(newCmd, file);
			executeCmd(fileCmd);
		}		
	}
	
	/**
	 * Get Java objects produced by the command
	 */
	@Override
	public void getObjects(HashMap<String, Object> map) {
		if(!saveObjects) {
			return;
		}
		
		getObjects(objectOutputDir, map, logger);
	}

	/**
	 * Get Java objects produced by the command
	 */
	public static void getObjects(String objectDir, HashMap<String, Object> map, Logger logger) {
		// Each file is stored as raw bytes under its base name. Files with the same base name
		// overwrite earlier entries. A read error aborts with a RuntimeException and leaves the
		// map partly filled.
		for(String file : getFileList(objectDir, true, true, logger)) {
            byte[] data;
			try {
				data = readFile(file);
			} catch (IOException e) {
				logger.severe("Could not read object from file: " + file);
				throw new RuntimeException("Object file read error");
			}
			map.put(OsPath.basename(file), data);
		}
	}
	
	protected void createObjectDirs() {
		// create input and output directory 
		objectInputDir = OsPath.join(stageTmpDir, "input-objects/"+String.valueOf(timestamp));
        if(!OsPath.mkdir(objectInputDir))
		{
        	logger.severe("Failed to create object input directory: " + objectInputDir);
        	throw new RuntimeException("mkdir failed");
		}
        
        objectOutputDir = OsPath.join(stageTmpDir, "output-objects/"+String.valueOf(timestamp));
        if(!OsPath.mkdir(objectOutputDir))
		{
        	logger.severe("Failed to create object output directory: " + objectOutputDir);
        	throw new RuntimeException("mkdir failed");
		}
        
        // get Java objects from previous pipeline step
        pipelineTable.downloadStageObjects(name, objectInputDir, -1L);
	}
	
	/**
	 * Set TROILKATT.OBJECT_INPUT_DIR and TROILKATT.OBJECT_OUTPUT_DIR in the command 
	 * to the local directories used by this stage
	 */
	protected String setObjectDirVariables(String cmd) {
		return setObjectDirVariables(cmd, objectInputDir, objectOutputDir);
	}
	
	/**
	 * Set TROILKATT.OBJECT_INPUT_DIR and TROILKATT.OBJECT_OUTPUT_DIR in the command 
	 * to the given directories
	 */
	public static String setObjectDirVariables(String cmd, String objectInputDir, String objectOutputDir) {
		// This is a literal replacement of every occurrence. Neither name contains the other, so
		// their order does not matter. Both directories must be non-null, because String.replace
		// throws NullPointerException on a null replacement.
		String newCmd = cmd.replace("TROILKATT.OBJECT_INPUT_DIR", objectInputDir);
		return newCmd.replace("TROILKATT.OBJECT_OUTPUT_DIR", objectOutputDir);
	}
	
	/**
	 * Delete the Java object files listed in JAVA_OBJECTS from a directory
	 */
	public static void deleteObjects(String objectInputDir, Logger logger) {
		String[] files = getFileList(objectInputDir, true, true, logger);
		for(String file : files) {
			// A file is deleted only when its base name exactly equals a listed name. Other files
			// stay.
			for(String objectName: JAVA_OBJECTS) {
				if(objectName.equals(OsPath.basename(file))) {
					OsPath.delete(file);
				}
			}
		}
	}
}
