/*
 * Runs the per-file command as a Hadoop map-only job. process writes the input file names, one per
 * line, to a list file in the stage's temporary directory. It then stores the substituted command
 * and the log directory in the job configuration and submits the job. Each map task's
 * CommandMapper reads both values back in configure and runs the command for the file named by its
 * input line. The stage's results are whatever files the command itself writes.
 */
package edu.princeton.function.troilkatt.pipeline;

import edu.princeton.function.troilkatt.OsPath;
import edu.princeton.function.troilkatt.TroilkattProperties;
import edu.princeton.function.troilkatt.tables.DataTable;
import edu.princeton.function.troilkatt.tables.PipelineTable;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Logger;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapred.lib.NLineInputFormat;
import org.apache.hadoop.mapred.lib.NullOutputFormat;

/** Execute the command once per input file, as the map tasks of a Hadoop job */
public class MapReduce extends ExecutePerFile {

	public MapReduce(String name, String args, String outputDir, String logDir, String tmpDir,
			Stage prevStage, DataTable datasetTable, PipelineTable pipelineTable,
			TroilkattProperties troilkattProperties,
			boolean processAll, boolean processNew, boolean processUpdated, boolean processDeleted)
	{
		super(name, args, outputDir, logDir, tmpDir, prevStage, datasetTable, pipelineTable, troilkattProperties,
				processAll, processNew, processUpdated, processDeleted);
	}

	@Override
	public void process(String[] files, String fileset) {
		// the file list is the job's input, one file a map
		String fileList = OsPath.join(stageTmpDir, "input-files");
		JobConf job = new JobConf(MapReduce.class);
		job.setJobName(name);
		// Directory variables are replaced here, in the submitting process; TROILKATT.FILE is left
		// for each map task to fill in.
		job.set("troilkatt.cmd", setTroilkattVariables(cmd, prevStage.getOutputDir(), fileset));
		job.set("troilkatt.logdir", logDir);
		// NLineInputFormat splits the list file by lines, one line per split by default, so each
		// listed file gets its own map task.
		job.setInputFormat(NLineInputFormat.class);
		FileInputFormat.setInputPaths(job, new Path(fileList));
		job.setMapperClass(CommandMapper.class);
		// With zero reduce tasks and NullOutputFormat, the job writes no output of its own.
		job.setNumReduceTasks(0);
		job.setOutputFormat(NullOutputFormat.class);
		try {
			// The list must exist before runJob; runJob blocks until the job ends and throws
			// IOException if the job fails.
			Files.write(Paths.get(fileList), String.join("\n", files).getBytes());
			JobClient.runJob(job);
		} catch(IOException e) {
			logger.severe("MapReduce job failed for stage: " + name);
			throw new RuntimeException(e);
		}
	}

	/** Map task: execute the command for the file named by the input line */
	public static class CommandMapper extends MapReduceBase implements Mapper<LongWritable, Text, NullWritable, NullWritable> {
		String cmd;
		String logDir;

		@Override
		public void configure(JobConf job) {
			cmd = job.get("troilkatt.cmd");
			logDir = job.get("troilkatt.logdir");
		}

		@Override
		public void map(LongWritable key, Text file, OutputCollector<NullWritable, NullWritable> output, Reporter reporter) {
			// The key, the line's byte offset in the list file, is not used; only the line text
			// names the file.
			executeCmd(setTroilkattFilename(cmd, file.toString()), logDir, Logger.getLogger("troilkatt.mapreduce"));
		}
	}
}
