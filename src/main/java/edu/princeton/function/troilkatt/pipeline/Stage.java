package edu.princeton.function.troilkatt.pipeline;

import edu.princeton.function.troilkatt.OsPath;
import edu.princeton.function.troilkatt.TroilkattProperties;
import edu.princeton.function.troilkatt.tables.DataTable;
import edu.princeton.function.troilkatt.tables.PipelineTable;
import edu.princeton.function.troilkatt.tables.SinkTable;
import edu.princeton.function.troilkatt.tables.TroilkattFile;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;
import java.util.stream.Stream;

/** A pipeline stage. It processes the files of the previous stage, and keeps its file lists,
 * fingerprints, logs and objects in the pipeline table and its files in its dataset table. */
public class Stage {
	protected String name;
	protected String args;
	protected String outputDir;
	protected String logDir;
	protected String stageTmpDir;
	protected Stage prevStage;
	public DataTable datasetTable;
	public PipelineTable pipelineTable;
	public TroilkattProperties troilkattProperties;
	public Logger logger;
	/** Time of the current run */
	public long timestamp;
	protected boolean processAll, processNew, processUpdated, processDeleted;

	protected ArrayList<TroilkattFile> allFiles, newFiles, updatedFiles, deletedFiles;
	/** File name to MD5 of its content */
	protected HashMap<String, String> fingerprints;

	public Stage(String name, String args, String outputDir, String logDir, String tmpDir,
			Stage prevStage, DataTable datasetTable, PipelineTable pipelineTable,
			TroilkattProperties troilkattProperties,
			boolean processAll, boolean processNew, boolean processUpdated, boolean processDeleted)
	{
		this.name = name;
		this.args = args;
		this.outputDir = outputDir;
		this.logDir = logDir;
		this.stageTmpDir = tmpDir;
		this.prevStage = prevStage;
		this.datasetTable = datasetTable;
		this.pipelineTable = pipelineTable;
		this.troilkattProperties = troilkattProperties;
		this.processAll = processAll;
		this.processNew = processNew;
		this.processUpdated = processUpdated;
		this.processDeleted = processDeleted;
		logger = Logger.getLogger("troilkatt.stage-" + name);
		// state of the newest run, so it lasts between program runs
		loadState(-1);
	}

	/** Stage that processes all files */
	public Stage(String name, String args, String outputDir, String logDir, String tmpDir,
			Stage prevStage, DataTable datasetTable, PipelineTable pipelineTable,
			TroilkattProperties troilkattProperties)
	{
		this(name, args, outputDir, logDir, tmpDir, prevStage, datasetTable, pipelineTable, troilkattProperties,
				true, false, false, false);
	}

	private void loadState(long timestamp) {
		allFiles = pipelineTable.getHbaseFilelist(name, "all", timestamp);
		newFiles = pipelineTable.getHbaseFilelist(name, "new", timestamp);
		updatedFiles = pipelineTable.getHbaseFilelist(name, "updated", timestamp);
		deletedFiles = pipelineTable.getHbaseFilelist(name, "deleted", timestamp);
		fingerprints = pipelineTable.getFingerprints(name, timestamp);
	}

	/**
	 * Run the stage at timestamp: call the hooks of the file sets to process, find the new,
	 * updated and deleted files, and save the run to the pipeline and dataset tables.
	 */
	public void process2(long timestamp) {
		this.timestamp = timestamp;
		emptyDir(logDir);
		ArrayList<TroilkattFile> files = new ArrayList<TroilkattFile>();
		ArrayList<String> logs = new ArrayList<String>();
		HashMap<String, Object> objects = new HashMap<String, Object>();
		if(processAll) {
			// every file is made again, so the outputs of removed inputs are gone
			emptyDir(outputDir);
			processAll(files, logs, objects);
		} else {
			if(processNew) processNew(files, logs, objects);
			if(processUpdated) processUpdated(files, logs, objects);
			if(processDeleted) processDeleted(files, logs, objects);
		}

		newFiles = new ArrayList<TroilkattFile>();
		updatedFiles = new ArrayList<TroilkattFile>();
		deletedFiles = new ArrayList<TroilkattFile>();
		for(TroilkattFile f : allFiles) {
			if(!new File(f.dir, f.filename).isFile()) {
				deletedFiles.add(f);
				fingerprints.remove(f.filename);
			}
		}
		allFiles.removeAll(deletedFiles);
		HashMap<String, byte[]> logContents = new HashMap<String, byte[]>();
		try {
			for(TroilkattFile f : files) {
				String fp = String.format("%032x", new BigInteger(1,
						MessageDigest.getInstance("MD5").digest(readFile(OsPath.join(f.dir, f.filename)))));
				if(!allFiles.contains(f)) {
					allFiles.add(f);
					newFiles.add(f);
				} else if(!fp.equals(fingerprints.get(f.filename))) {
					updatedFiles.add(f);
				}
				fingerprints.put(f.filename, fp);
			}
			for(String log : logs) {
				logContents.put(OsPath.basename(log), readFile(log));
			}
		} catch(IOException | NoSuchAlgorithmException e) {
			logger.severe("Could not read output or log file of stage: " + name);
			throw new RuntimeException(e);
		}
		logger.info(String.format("Stage %s (new, updated, deleted): (%d, %d, %d)", name,
				newFiles.size(), updatedFiles.size(), deletedFiles.size()));

		pipelineTable.update(name, allFiles, newFiles, updatedFiles, deletedFiles, fingerprints, logContents, objects, timestamp);
		if(datasetTable != null) {
			for(TroilkattFile f : newFiles) datasetTable.saveFile(f, timestamp);
			for(TroilkattFile f : updatedFiles) datasetTable.saveFile(f, timestamp);
		}
	}

	public void processAll(ArrayList<TroilkattFile> outputFiles, ArrayList<String> logs, HashMap<String, Object> objects) {
		processFiles(prevStage.getAllFiles(true), "all", outputFiles, logs, objects);
	}

	public void processNew(ArrayList<TroilkattFile> outputFiles, ArrayList<String> logs, HashMap<String, Object> objects) {
		processFiles(prevStage.getNewFiles(true), "new", outputFiles, logs, objects);
	}

	public void processUpdated(ArrayList<TroilkattFile> outputFiles, ArrayList<String> logs, HashMap<String, Object> objects) {
		processFiles(prevStage.getUpdatedFiles(true), "updated", outputFiles, logs, objects);
	}

	public void processDeleted(ArrayList<TroilkattFile> outputFiles, ArrayList<String> logs, HashMap<String, Object> objects) {
		processFiles(prevStage.getDeletedFiles(true), "deleted", outputFiles, logs, objects);
	}

	/** The hooks' shared body: process the input files, then report the output, logs and objects */
	protected void processFiles(String[] inputFiles, String fileset,
			ArrayList<TroilkattFile> outputFiles, ArrayList<String> logs, HashMap<String, Object> objects) {
		process(inputFiles, fileset);
		for(String outputFileName : getOutputFiles(false)) {
			outputFiles.add(createTroilkattFile(outputDir, outputFileName));
		}
		for(String logFile : getLogfiles(true)) {
			logs.add(logFile);
		}
		getObjects(objects);
	}

	/** Process the given files of the given file set; does nothing here */
	public void process(String[] files, String fileset) {
	}

	/** Add the objects made by the stage to map; does nothing here */
	public void getObjects(HashMap<String, Object> map) {
	}

	/** Bring the lists back to timestamp, and with a dataset table the output files too */
	public void recover(long timestamp) {
		loadState(timestamp);
		if(datasetTable != null) {
			emptyDir(outputDir);
			for(TroilkattFile f : allFiles) {
				datasetTable.downloadFile(f, outputDir);
			}
		}
	}

	/** Add the last run's new, updated and deleted files to the sink */
	public void sink(SinkTable sinkTable, String sinkName, long timestamp) {
		sinkTable.update(sinkName, newFiles, updatedFiles, deletedFiles, fingerprints, timestamp);
		sinkTable.commit();
	}

	/** Copy all files to sinkDir, and remove the deleted ones there */
	public void copySinkFiles(String sinkDir) {
		try {
			for(TroilkattFile f : allFiles) {
				OsPath.copy(OsPath.join(f.dir, f.filename), OsPath.join(sinkDir, OsPath.basename(f.filename)));
			}
		} catch(IOException e) {
			logger.severe("Could not copy files to sink directory: " + sinkDir);
			throw new RuntimeException(e);
		}
		for(TroilkattFile f : deletedFiles) {
			OsPath.delete(OsPath.join(sinkDir, OsPath.basename(f.filename)));
		}
	}

	public String getName() {
		return name;
	}

	public boolean isCrawler() {
		return false;
	}

	public String getOutputDir() {
		return outputDir;
	}

	public String[] getAllFiles(boolean fullPath) {
		return fileNames(allFiles, fullPath);
	}

	public String[] getNewFiles(boolean fullPath) {
		return fileNames(newFiles, fullPath);
	}

	public String[] getUpdatedFiles(boolean fullPath) {
		return fileNames(updatedFiles, fullPath);
	}

	public String[] getDeletedFiles(boolean fullPath) {
		return fileNames(deletedFiles, fullPath);
	}

	private static String[] fileNames(ArrayList<TroilkattFile> files, boolean fullPath) {
		String[] names = new String[files.size()];
		for(int i = 0; i < names.length; i++) {
			TroilkattFile f = files.get(i);
			names[i] = fullPath ? OsPath.join(f.dir, f.filename) : OsPath.basename(f.filename);
		}
		return names;
	}

	/** Files now in outputDir */
	public String[] getOutputFiles(boolean fullPath) {
		return getFileList(outputDir, fullPath, false, logger);
	}

	public String[] getLogfiles(boolean fullPath) {
		return getFileList(logDir, fullPath, false, logger);
	}

	/** File dir/name of this run, named relative to troilkatt.dir */
	public TroilkattFile createTroilkattFile(String dir, String name) {
		String root = troilkattProperties.get("troilkatt.dir");
		String filename = Paths.get(root).toAbsolutePath().relativize(Paths.get(dir, name).toAbsolutePath()).toString();
		return new TroilkattFile(filename, root, timestamp);
	}

	/** Sorted files in dir, as full paths or relative to dir */
	public static String[] getFileList(String dir, boolean fullPath, boolean recursive, Logger logger) {
		try(Stream<Path> paths = Files.walk(Paths.get(dir), recursive ? Integer.MAX_VALUE : 1)) {
			return paths.filter(Files::isRegularFile)
					.map(p -> fullPath ? p.toString() : Paths.get(dir).relativize(p).toString())
					.sorted().toArray(String[]::new);
		} catch(IOException e) {
			logger.severe("Could not list directory: " + dir);
			throw new RuntimeException(e);
		}
	}

	public static byte[] readFile(String path) throws IOException {
		return Files.readAllBytes(Paths.get(path));
	}

	/** Replace the TROILKATT directory variables in cmd */
	public String setTroilkattVariables(String cmd, String inputDir, String fileset) {
		logger.finest("Set variables for file set: " + fileset);
		return cmd.replace("TROILKATT.INPUT_DIR", inputDir).replace("TROILKATT.OUTPUT_DIR", outputDir)
				.replace("TROILKATT.LOG_DIR", logDir).replace("TROILKATT.TMP_DIR", stageTmpDir);
	}

	public static String setTroilkattFilename(String cmd, String file) {
		return cmd.replace("TROILKATT.FILE", file);
	}

	public int executeCmd(String cmd) {
		return executeCmd(cmd, logDir, logger);
	}

	/** Run cmd with sh, its stdout and stderr appended to files in logDir */
	static int executeCmd(String cmd, String logDir, Logger logger) {
		logger.info("Execute: " + cmd);
		ProcessBuilder pb = new ProcessBuilder("/bin/sh", "-c", cmd);
		pb.redirectOutput(Redirect.appendTo(new File(logDir, "stdout")));
		pb.redirectError(Redirect.appendTo(new File(logDir, "stderr")));
		try {
			int exitCode = pb.start().waitFor();
			if(exitCode != 0) {
				logger.warning("Command failed with exit code " + exitCode + ": " + cmd);
			}
			return exitCode;
		} catch(IOException | InterruptedException e) {
			logger.severe("Could not execute command: " + cmd);
			throw new RuntimeException(e);
		}
	}

	private static void emptyDir(String dir) {
		OsPath.rmdirR(dir);
		OsPath.mkdir(dir);
	}
}
