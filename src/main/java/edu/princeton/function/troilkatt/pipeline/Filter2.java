/*
 * Filters the previous stage's files by name. Each file whose base name fully matches the regular
 * expression in args is copied into outputDir under the same name, replacing any file already
 * there.
 */
package edu.princeton.function.troilkatt.pipeline;

import edu.princeton.function.troilkatt.OsPath;
import edu.princeton.function.troilkatt.TroilkattProperties;
import edu.princeton.function.troilkatt.tables.DataTable;
import edu.princeton.function.troilkatt.tables.PipelineTable;

import java.io.IOException;

/** Copy the input files whose name matches the regular expression in args */
public class Filter2 extends ExecutePerFile {

	public Filter2(String name, String args, String outputDir, String logDir, String tmpDir,
			Stage prevStage, DataTable datasetTable, PipelineTable pipelineTable,
			TroilkattProperties troilkattProperties,
			boolean processAll, boolean processNew, boolean processUpdated, boolean processDeleted)
	{
		super(name, args, outputDir, logDir, tmpDir, prevStage, datasetTable, pipelineTable, troilkattProperties,
				processAll, processNew, processUpdated, processDeleted);
	}

	@Override
	public void process(String[] files, String fileset) {
		for(String file : files) {
			// String.matches requires the whole base name to match, so "gse.*" matches "gse1.pcl",
			// but "pcl" alone does not.
			if(!OsPath.basename(file).matches(args)) {
				continue;
			}
			try {
				// A copy failure is logged and stops the stage with a RuntimeException.
				OsPath.copy(file, OsPath.join(outputDir, OsPath.basename(file)));
			} catch(IOException e) {
				logger.severe("Could not copy file: " + file);
				throw new RuntimeException(e);
			}
		}
	}
}
