package edu.princeton.function.troilkatt.pipeline;

import edu.princeton.function.troilkatt.TroilkattProperties;
import edu.princeton.function.troilkatt.tables.DataTable;
import edu.princeton.function.troilkatt.tables.PipelineTable;

import java.util.logging.Logger;

/** Create new Stage objects */
public class StageFactory {

	/**
	 * Create new stage object
	 * 
	 * @param type Stage type to create
	 * @param stageName Stage name
	 * @param args Stage arguments
	 * @param outputDir Stage output directory
	 * @param logDir log directory to output stage logs
	 * @param tmpDir tmp directory to use for stage
	 * @param prevStage Previous stage in pipeline (can be NULL)
	 * @param datasetTable Output dataset table for saving final output files
	 * @param pipelineTable Pipeline table
	 * @param processAll Process all files again? (regardless of whether they were processed
	 *                   previously)
	 * @param processNew Process new files?
	 * @param processUpdated Process updated files?
	 * @param processDeleted Process deleted files?
	 * @param troilkattProprties Troilkatt configuration file properties file
	 * @param logger Java logger
	 */
	public static Stage newStage(String type, String stageName, String args, 
			String outputDir, String logDir, String tmpDir, 
			Stage prevStage, DataTable datasetTable, PipelineTable pipelineTable, 
			boolean processAll, boolean processNew, boolean processUpdated, boolean processDeleted, 
			TroilkattProperties troilkattProprties, Logger logger)
	{
		// Types are matched by exact, case-sensitive string equality, and the first match returns.
		// A null type throws NullPointerException here.
		if(type.equals("filter2")) {
			return new Filter2(stageName, args, outputDir, logDir, tmpDir, prevStage, datasetTable, pipelineTable, troilkattProprties,
					processAll, processNew, processUpdated, processDeleted);
		}
		
		if(type.equals("execute_dir")) {
			return new ExecuteDir(stageName, args, outputDir, logDir, tmpDir, prevStage, datasetTable, pipelineTable, troilkattProprties,
					processAll, processNew, processUpdated, processDeleted);
		}
		
		if(type.equals("execute_per_file")) {
			return new ExecutePerFile(stageName, args, outputDir, logDir, tmpDir, prevStage, datasetTable, pipelineTable, troilkattProprties,
					processAll, processNew, processUpdated, processDeleted);
		}
		
		// Script stages rewrite their command in the constructor, so a malformed command fails
		// while the stage is being created.
		if(type.equals("script_per_dir")) {
			return new ScriptPerDir(stageName, args, outputDir, logDir, tmpDir, prevStage, datasetTable, pipelineTable, troilkattProprties,
					processAll, processNew, processUpdated, processDeleted);
		}
		
		if(type.equals("script_per_file")) {
			return new ScriptPerFile(stageName, args, outputDir, logDir, tmpDir, prevStage, datasetTable, pipelineTable, troilkattProprties,
					processAll, processNew, processUpdated, processDeleted);
		}
		
		if(type.equals("pcl_log_transform")) {
			return new PclLogTransform(stageName, args, outputDir, logDir, tmpDir, prevStage, datasetTable, pipelineTable, troilkattProprties,
					processAll, processNew, processUpdated, processDeleted);
		}
		   
		// Both type names build the same class. A missing dataset table is rejected before
		// construction rather than failing later.
		if(type.equals("mapreduce") || type.equals("mapreduce_script")) {
			if(datasetTable == null) {
				logger.severe("MapReduce stage must specify a dataset table");
				throw new RuntimeException("MapReduce stage must specify a dataset table");
			}
			
			// mapreduce_script is an alias for mapreduce 
			return new MapReduce(stageName, args, outputDir, logDir, tmpDir, prevStage, datasetTable, pipelineTable, troilkattProprties,
					processAll, processNew, processUpdated, processDeleted);
		}
		
		// Here a missing dataset table only gives a warning, and the stage is still built with
		// null.
		if(type.equals("mapreduce_app")) {
			if(datasetTable == null) {
				logger.warning("MapReduceApp stage must normally specify a dataset table");
			}
			return new MapReduceApp(stageName, args, outputDir, logDir, tmpDir, prevStage, datasetTable, pipelineTable, troilkattProprties,
					processAll, processNew, processUpdated, processDeleted);
		}
		
		if(type.equals("mapreduce_app_no_output")) {
			if(datasetTable == null) {
				logger.warning("MapReduceApp stage must normally specify a dataset table");
			}
			return new MapReduceAppNoOutput(stageName, args, outputDir, logDir, tmpDir, prevStage, datasetTable, pipelineTable, troilkattProprties,
					processAll, processNew, processUpdated, processDeleted);
		}
		
		if(type.equals("script_independent")) {
			return new ScriptIndependent(stageName, args, outputDir, logDir, tmpDir, prevStage, datasetTable, pipelineTable, troilkattProprties,
					processAll, processNew, processUpdated, processDeleted);
		}
		
		if(type.equals("merge_info_files")) {
			return new MergeInfoFiles(stageName, args, outputDir, logDir, tmpDir, prevStage, datasetTable, pipelineTable, troilkattProprties,
					processAll, processNew, processUpdated, processDeleted);
		}
		
		// The type string differs from the class name it creates.
		if(type.equals("merge_mapreduce_results")) {
			return new MergeReducerResults(stageName, args, outputDir, logDir, tmpDir, prevStage, datasetTable, pipelineTable, troilkattProprties,
					processAll, processNew, processUpdated, processDeleted);
		}
		
		// Any type not listed above, including a misspelling, stops pipeline setup with a
		// RuntimeException.
		logger.severe("Unknown pipeline step: " + type);
		throw new RuntimeException("Unknown pipeline step: " + type);
	}
	
}
