/*
 * Runs two MapReduce jobs in order. The first scans one column of the input table through
 * DateHistogramMapper and sums the counts per entry with IntSumReducer into a sequence file in a
 * temporary directory. The second reads those sums, negates each count so the shuffle puts the
 * largest first, and passes them to GenericTableReducer, which writes to the output table. The
 * store job runs only if the count job succeeded, and the temporary directory is deleted however
 * either job ends.
 */
package eu.pelvavo.analysis.histogram;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.mapreduce.lib.reduce.IntSumReducer;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

import eu.pelvavo.analysis.generic.GenericTableReducer;

/**
 * Hadoop Tool that counts the dates of one HBase column with DateHistogramMapper and stores the
 * most frequent entries in another table with GenericTableReducer.
 */
public class DateHistogramJob extends Configured implements Tool {

	/**
	 * Hands each counted entry on with its count negated as the key, so the largest counts sort
	 * first.
	 */
	public static class NegatedCountMapper extends Mapper<Text, IntWritable, IntWritable, Text> {

		/**
		 * One instance is reused for every record; Hadoop serializes map output at each write, so
		 * overwriting it afterwards leaves earlier records intact.
		 */
		private final IntWritable negated = new IntWritable();

		@Override
		protected void map(Text entry, IntWritable count, Context context) throws IOException,
				InterruptedException {
			// IntWritable keys sort ascending, so counts 5 and 2 become -5 and -2 and the entry
			// with 5 reaches the reducer first.
			negated.set(-count.get());
			context.write(negated, entry);
		}
	}

	@Override
	public int run(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("Usage: DateHistogramJob <input table> <family:qualifier> <output table>");
			return 1;
		}
		Configuration conf = getConf();
		// A resultId supplied by the caller, for example through a -D option parsed by ToolRunner,
		// is kept; only a missing one gets the default.
		if (conf.get("resultId") == null) {
			conf.set("resultId", "DateHistogram");
		}
		// The limit of 2 keeps any further colons in the qualifier, so "d:a:b" gives family "d"
		// and qualifier "a:b"; an argument without a colon gives one element and the next line
		// fails with an index error.
		String[] column = args[1].split(":", 2);
		Scan scan = new Scan();
		scan.addColumn(Bytes.toBytes(column[0]), Bytes.toBytes(column[1]));
		// The directory is relative, so it resolves against the file system's working directory,
		// and the millisecond suffix gives runs started at different times separate directories.
		Path counts = new Path("datehistogram-" + System.currentTimeMillis());
		FileSystem fs = counts.getFileSystem(conf);
		try {
			Job count = Job.getInstance(conf, "DateHistogram count " + args[0]);
			count.setJarByClass(DateHistogramJob.class);
			TableMapReduceUtil.initTableMapperJob(args[0], scan, DateHistogramMapper.class,
					Text.class, IntWritable.class, count);
			count.setReducerClass(IntSumReducer.class);
			count.setOutputKeyClass(Text.class);
			count.setOutputValueClass(IntWritable.class);
			count.setOutputFormatClass(SequenceFileOutputFormat.class);
			FileOutputFormat.setOutputPath(count, counts);
			// On failure the store job is never submitted; the finally block still removes
			// whatever the count job left.
			if (!count.waitForCompletion(true)) {
				return 1;
			}

			Job store = Job.getInstance(conf, "DateHistogram store " + args[2]);
			store.setJarByClass(DateHistogramJob.class);
			store.setInputFormatClass(SequenceFileInputFormat.class);
			FileInputFormat.addInputPath(store, counts);
			store.setMapperClass(NegatedCountMapper.class);
			store.setMapOutputKeyClass(IntWritable.class);
			store.setMapOutputValueClass(Text.class);
			// Sets the output format to write into the table named by the third argument, with
			// GenericTableReducer receiving the negated counts in sorted order.
			TableMapReduceUtil.initTableReducerJob(args[2], GenericTableReducer.class, store);
			// The 100-entry limit of GenericTableReducer spans one task.
			store.setNumReduceTasks(1);
			// Exit code 0 means both jobs completed successfully.
			return store.waitForCompletion(true) ? 0 : 1;
		} finally {
			// Recursive, because the job output is a directory of part files.
			fs.delete(counts, true);
		}
	}

	public static void main(String[] args) throws Exception {
		// HBaseConfiguration.create adds the HBase settings; ToolRunner strips generic options
		// into that configuration and passes the remaining arguments to run.
		System.exit(ToolRunner.run(HBaseConfiguration.create(), new DateHistogramJob(), args));
	}
}
