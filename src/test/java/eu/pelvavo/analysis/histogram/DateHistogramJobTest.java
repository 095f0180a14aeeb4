/*
 * Starts one HBase mini cluster for the whole class, writes one timestamp row per date into a new
 * input table, runs DateHistogramJob and parses the JSON stored under today's row into ordered
 * "entry=count" strings. The tests check the four kinds of entry produced per date, and that only
 * 100 entries are stored, in non-increasing order of count.
 */
package eu.pelvavo.analysis.histogram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.ToolRunner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import twitter4j.internal.org.json.JSONArray;
import twitter4j.internal.org.json.JSONObject;

/**
 * Runs DateHistogramJob against an HBase mini cluster and reads the stored result row.
 */
public class DateHistogramJobTest {

	/**
	 * Column family used for both the input and the output table.
	 */
	private static final byte[] D = Bytes.toBytes("d");
	private static final HBaseTestingUtility UTIL = new HBaseTestingUtility();

	@BeforeClass
	public static void startCluster() throws Exception {
		// The cluster is shared by all tests, so each test passes its own table name prefix
		// ("small", "large") to avoid clashes.
		UTIL.startMiniCluster();
	}

	@AfterClass
	public static void stopCluster() throws Exception {
		UTIL.shutdownMiniCluster();
	}

	/**
	 * Writes one row per date into a new input table, runs the job and returns the stored entries
	 * in their order, each as "entry=count".
	 */
	private static List<String> histogram(String name, List<Calendar> dates) throws Exception {
		Table input = UTIL.createTable(TableName.valueOf(name + "_in"), D);
		for (int i = 0; i < dates.size(); i++) {
			Put put = new Put(Bytes.toBytes("row" + i));
			// The column matches the "d:created" argument below, and the value is the timestamp in
			// milliseconds as an 8-byte long.
			put.add(D, Bytes.toBytes("created"), Bytes.toBytes(dates.get(i).getTimeInMillis()));
			input.put(put);
		}
		Table output = UTIL.createTable(TableName.valueOf(name + "_out"), D);
		String[] args = {name + "_in", "d:created", name + "_out"};
		// run sets resultId on the configuration it gets, so passing a copy keeps that change out
		// of the cluster's shared configuration.
		assertEquals(0, ToolRunner.run(new Configuration(UTIL.getConfiguration()), new DateHistogramJob(), args));
		// The expected row key is "datehistogram_" followed by today's date as eight digits of
		// year, month and day.
		String row = "datehistogram_" + new SimpleDateFormat("yyyyMMdd").format(new Date());
		byte[] json = output.get(new Get(Bytes.toBytes(row))).getValue(D, Bytes.toBytes("result"));
		JSONArray result = new JSONObject(Bytes.toString(json)).getJSONArray("result");
		List<String> entries = new ArrayList<String>();
		for (int i = 0; i < result.length(); i++) {
			JSONObject entry = result.getJSONObject(i);
			// Each array element holds a single key, so its first key is the entry name:
			// {"year_2011":2} becomes "year_2011=2".
			String key = (String) entry.keys().next();
			entries.add(key + "=" + entry.getInt(key));
		}
		return entries;
	}

	private static Calendar date(int year, int month, int day, int hour) {
		Calendar cal = Calendar.getInstance();
		// clear zeroes every field, seconds and milliseconds included, so two calls with the same
		// arguments give equal times; Calendar months start at 0, hence month - 1.
		cal.clear();
		cal.set(year, month - 1, day, hour, 30);
		return cal;
	}

	@Test
	public void countsYearMonthDayAndHour() throws Exception {
		List<Calendar> dates = new ArrayList<Calendar>();
		dates.add(date(2011, 3, 5, 10));
		dates.add(date(2011, 3, 5, 10));
		dates.add(date(2012, 11, 20, 7));
		List<String> entries = histogram("small", dates);
		// The two equal dates and the third one give 2 distinct dates times 4 kinds of entry, 8 in
		// all. The entries with count 2 sort ahead of those with count 1, but order within equal
		// counts is not fixed, so each half is checked as a set.
		assertEquals(8, entries.size());
		assertTrue(entries.subList(0, 4).containsAll(Arrays.asList("year_2011=2",
				"yearMonth_2011-03=2", "yearMonthDay_2011-03-05=2", "hour_10=2")));
		assertTrue(entries.subList(4, 8).containsAll(Arrays.asList("year_2012=1",
				"yearMonth_2012-11=1", "yearMonthDay_2012-11-20=1", "hour_07=1")));
	}

	@Test
	public void storesOnlyTheHundredMostFrequentEntriesLargestFirst() throws Exception {
		List<Calendar> dates = new ArrayList<Calendar>();
		// 120 consecutive days from January 1 at hour 12 give 1 year, 1 hour, 4 months (31 + 28 +
		// 31 + 30 = 120 days) and 120 days, 126 entries in all, so the 100-entry limit applies.
		for (int day = 0; day < 120; day++) {
			Calendar cal = date(2011, 1, 1, 12);
			cal.add(Calendar.DAY_OF_YEAR, day);
			dates.add(cal);
		}
		List<String> entries = histogram("large", dates);
		assertEquals(100, entries.size());
		// Year and hour are the only entries with count 120, so they take the first two places.
		assertTrue(entries.subList(0, 2).containsAll(Arrays.asList("year_2011=120", "hour_12=120")));
		// Starting at the largest int lets the first count pass; after that each count must not
		// exceed the one before it.
		int previous = Integer.MAX_VALUE;
		for (String entry : entries) {
			int count = Integer.parseInt(entry.substring(entry.indexOf('=') + 1));
			assertTrue(count <= previous);
			previous = count;
		}
	}
}
