/*
 * Merges every regular file directly in the input directory, in sorted path order, into the single
 * file outputDir/args. The first file's lines are kept whole, and the first line of each later
 * file is dropped. Any read or write failure is logged and rethrown as a RuntimeException.
 */
package edu.princeton.function.troilkatt.pipeline;

import edu.princeton.function.troilkatt.OsPath;
import edu.princeton.function.troilkatt.TroilkattProperties;
import edu.princeton.function.troilkatt.tables.DataTable;
import edu.princeton.function.troilkatt.tables.PipelineTable;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** Merge the info files of the previous stage into outputDir/args: the header line of the first
 * file, then the data lines of every file in name order */
public class MergeInfoFiles extends ExecuteDir {

	public MergeInfoFiles(String name, String args, String outputDir, String logDir, String tmpDir,
			Stage prevStage, DataTable datasetTable, PipelineTable pipelineTable,
			TroilkattProperties troilkattProperties,
			boolean processAll, boolean processNew, boolean processUpdated, boolean processDeleted)
	{
		super(name, args, outputDir, logDir, tmpDir, prevStage, datasetTable, pipelineTable, troilkattProperties,
				processAll, processNew, processUpdated, processDeleted);
	}

	@Override
	public void process(String inputDir, String[] files, String fileset) {
		// PrintWriter creates or truncates the merged file, and try-with-resources closes it even
		// when a read fails.
		try(PrintWriter merged = new PrintWriter(OsPath.join(outputDir, args))) {
			// The files argument is not used; the whole input directory is read.
			String[] infoFiles = getFileList(inputDir, true, false, logger);
			for(int i = 0; i < infoFiles.length; i++) {
				List<String> lines = Files.readAllLines(Paths.get(infoFiles[i]));
				// Example: file a with lines h, 1, 2 and file b with h, 3 give h, 1, 2, 3; an
				// empty later file adds nothing.
				for(int j = (i == 0) ? 0 : 1; j < lines.size(); j++) {
					merged.println(lines.get(j));
				}
			}
		} catch(IOException e) {
			logger.severe("Could not merge info files into: " + OsPath.join(outputDir, args));
			throw new RuntimeException(e);
		}
	}
}
