/*
 * Counts how often each space-separated token occurs across the input files, using the old mapred
 * API. The mapper emits a (token, 1) pair for every piece of each line, and the reducer sums those
 * ones per token. main wires both classes into a JobConf, takes the input and output directories
 * from its two arguments, and blocks until the job finishes.
 */
package edu.princeton.function.troilkatt.pipeline;

import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.*;

/** A small MapReduce application for the tests: WordCount INPUT_DIR OUTPUT_DIR */
public class WordCount {
	public static class Map extends MapReduceBase implements Mapper<LongWritable, Text, Text, IntWritable> {
		public void map(LongWritable key, Text line, OutputCollector<Text, IntWritable> out, Reporter r) throws IOException {
			// Splitting on a single space keeps empty pieces between repeated spaces and at the
			// line start, and an empty line yields one empty string, so each of these is counted
			// under the empty token.
			for(String word : line.toString().split(" ")) out.collect(new Text(word), new IntWritable(1));
		}
	}

	public static class Reduce extends MapReduceBase implements Reducer<Text, IntWritable, Text, IntWritable> {
		public void reduce(Text word, Iterator<IntWritable> counts, OutputCollector<Text, IntWritable> out, Reporter r) throws IOException {
			int sum = 0;
			while(counts.hasNext()) sum += counts.next().get();
			// Emitting one total per key also makes this reducer usable as a combiner, since
			// adding partial sums gives the same result.
			out.collect(word, new IntWritable(sum));
		}
	}

	public static void main(String[] argv) throws IOException {
		JobConf job = new JobConf(WordCount.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(IntWritable.class);
		job.setMapperClass(Map.class);
		job.setReducerClass(Reduce.class);
		// A missing first or second argument throws ArrayIndexOutOfBoundsException before any job
		// is submitted.
		FileInputFormat.setInputPaths(job, new Path(argv[0]));
		FileOutputFormat.setOutputPath(job, new Path(argv[1]));
		JobClient.runJob(job);
	}
}
