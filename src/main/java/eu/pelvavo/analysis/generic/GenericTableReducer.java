package eu.pelvavo.analysis.generic;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableReducer;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

import twitter4j.internal.org.json.JSONException;
import twitter4j.internal.org.json.JSONObject;

/**
 * 
 * Generic reducer that can be used among all analysis results. It will expect 
 * a list of entries and a look-up key and store the list into HBase.
 * The list is stored in JSON
 * ({"result":[{"Entry":occurrence},{"Entry1":occurrence1},...]})
 * The configured result id plus the current date is used as the row key. 
 * Only 100 entries are written back to HBase.
 * 
 * Given analysis results must use the negated occurrence of entries as key
 * in order of correct sorting; the reducer negates it back.
 */
public class GenericTableReducer extends
		TableReducer<IntWritable, Text, ImmutableBytesWritable> {

	/**
	 * count, entries and flushed span every reduce call of the task, so the limit applies across
	 * keys, not per key.
	 */
	private int count = 0;
	private boolean flushed = false;
	private String dateKey;
	private JSONObject json;
	private List<Map<String, Integer>> entries;

	private static final String COLUMN = "result";
	private static final String FAMILY = "d";
	private static final String RESULT_ID = "resultId";
	private static final int LIMIT = 100;

	@Override
	protected void setup(Context context) throws IOException,
			InterruptedException {
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");

		// resultId must be set; e.g. "Tags" gives a row key of "tags_" followed by the task's
		// yyyyMMdd date.
		dateKey = context.getConfiguration().get(RESULT_ID).toLowerCase() + "_";
		dateKey = dateKey + df.format(new Date());
		json = new JSONObject();
		entries = new ArrayList<Map<String, Integer>>();
	}

	public void reduce(IntWritable key, Iterable<Text> values, Context context)
			throws IOException, InterruptedException {
		int ct = key.get();
		for (Text val : values) {
			// Values beyond the first 100 are dropped, so only the most frequent entries survive.
			if (count >= LIMIT)
				break;

			Map<String, Integer> entry = new HashMap<String, Integer>();
			// Keys arrive as negated counts so ascending sort puts the largest first; a key of -42
			// is stored as 42.
			entry.put(val.toString(), ct * -1);
			entries.add(entry);
			count++;
		}

		//commit if limit is reached
		if (count == LIMIT && !flushed) {
			writeData(context);
		}
	}

	private void writeData(Context context) throws IOException,
			InterruptedException {
		try {
			json.put("result",entries);
			ImmutableBytesWritable dummy = new ImmutableBytesWritable(
					Bytes.toBytes(dateKey));
			Put put = new Put(Bytes.toBytes(dateKey));
			put.add(Bytes.toBytes(FAMILY), Bytes.toBytes(COLUMN),
					Bytes.toBytes(json.toString()));
			context.write(dummy, put);
			// If JSON building fails, flushed stays false and cleanup tries again.
			flushed = true;
		} catch (JSONException e) {
			//exit silently
		}
	}

	@Override
	protected void cleanup(Context context) throws IOException,
			InterruptedException {
		if (!flushed) {
			writeData(context);
		}
	}
}
