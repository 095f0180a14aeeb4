/*
 * Turns each HBase row's first cell value, read as epoch milliseconds, into four keys (year,
 * year-month, year-month-day and hour of day), each written with a count of one so a summing
 * reducer yields date histograms; rows with no value only bump the DATENULL counter.
 */
package eu.pelvavo.analysis.histogram;

import java.io.IOException;
import java.util.Calendar;

import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;

public class DateHistogramMapper extends 
	TableMapper<Text, IntWritable> {

	public static enum ErrorCases {DATENULL};
	private String splitExpression = "_";
	private Text resultKey = new Text();
	private IntWritable one = new IntWritable(1);//one instance, reuse
	/**
	 * Shared across map calls and set per row; its fields come out in the JVM's default time zone.
	 */
	private Calendar cal = Calendar.getInstance();
	
	@Override
	protected void map(ImmutableBytesWritable row, Result values, Context context) throws IOException ,InterruptedException {

		byte[] creationDateBytes = values.value();
		if (creationDateBytes != null) {

			cal.setTimeInMillis(Bytes.toLong(creationDateBytes));

			String year = String.valueOf(cal.get(Calendar.YEAR));
			resultKey.set("year"+splitExpression+year);
			context.write(resultKey, one);

			//remember to add +1 on months!
			String month = String.valueOf(cal.get(Calendar.MONTH) + 1);//0-based
			// Zero-padding keeps keys sorting in order: month index 2 becomes "3", then "03".
			if (month.length() == 1) {
				month = "0" + month;
			}
			resultKey.set("yearMonth"+splitExpression+year + "-" + month);
			context.write(resultKey, one);

			String day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
			if (day.length() == 1) {
				day = "0" + day;
			}
			resultKey.set("yearMonthDay"+splitExpression+ year + "-" + month + "-" + day);
			context.write(resultKey, one);

			String hour = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
			if (hour.length() == 1) {
				hour = "0" + hour;
			}
			// Hour keys carry no year, so they count across all days.
			resultKey.set("hour"+splitExpression+ hour);
			context.write(resultKey, one);

		} else {
			context.getCounter(ErrorCases.DATENULL).increment(1L);
		}
	}

}
