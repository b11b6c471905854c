/*
 * Concatenates the bytes of the files directly in the input directory whose base name starts with
 * "part-", in sorted path order, into outputDir/args. Other files are skipped, and with no
 * matching files the output is an empty file. A read or write failure is logged and rethrown.
 */
package edu.princeton.function.troilkatt.pipeline;

import edu.princeton.function.troilkatt.OsPath;
import edu.princeton.function.troilkatt.TroilkattProperties;
import edu.princeton.function.troilkatt.tables.DataTable;
import edu.princeton.function.troilkatt.tables.PipelineTable;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Concatenate the part-* files of the previous stage, in name order, into outputDir/args */
public class MergeReducerResults extends ExecuteDir {

	public MergeReducerResults(String name, String args, String outputDir, String logDir, String tmpDir,
			Stage prevStage, DataTable datasetTable, PipelineTable pipelineTable,
			TroilkattProperties troilkattProperties,
			boolean processAll, boolean processNew, boolean processUpdated, boolean processDeleted)
	{
		super(name, args, outputDir, logDir, tmpDir, prevStage, datasetTable, pipelineTable, troilkattProperties,
				processAll, processNew, processUpdated, processDeleted);
	}

	@Override
	public void process(String inputDir, String[] files, String fileset) {
		// Files.newOutputStream creates or truncates the target, and the stream is closed when the
		// try block exits.
		try(OutputStream merged = Files.newOutputStream(Paths.get(outputDir, args))) {
			for(String file : getFileList(inputDir, true, false, logger)) {
				if(OsPath.basename(file).startsWith("part-")) {
					// Files are copied byte for byte with no separator, so a part file that does
					// not end in a newline runs straight into the next one.
					merged.write(readFile(file));
				}
			}
		} catch(IOException e) {
			logger.severe("Could not merge reducer results into: " + OsPath.join(outputDir, args));
			throw new RuntimeException(e);
		}
	}
}
