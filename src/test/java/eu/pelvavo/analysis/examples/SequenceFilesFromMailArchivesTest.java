/*
 * Writes two mbox archives, one of them in a subdirectory, runs the command line entry point with
 * or without "--unquoted", and reads the records back from the first output chunk as "key|body"
 * strings. The tests check the keys and bodies produced, the removal of quoted lines, and that an
 * archive failing its checksum makes the run throw IllegalStateException.
 */
package eu.pelvavo.analysis.examples;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs SequenceFilesFromMailArchives on an mbox tree and reads the chunk it writes.
 */
public class SequenceFilesFromMailArchivesTest {

	/**
	 * Each test gets a fresh root directory that is deleted afterwards, so archives and output of
	 * one test never reach another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * mkdirs creates the "sub" directory for b.mbox; the text is written as UTF-8 bytes, replacing
	 * any earlier content.
	 */
	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	/**
	 * Converts the tree and returns each record as "key|body".
	 */
	private List<String> convert(String... options) throws Exception {
		File archives = new File(folder.getRoot(), "archives");
		write(new File(archives, "a.mbox"), "From a@b.c Mon Jan  3 10:00:00 2011\nSubject: one\n\n"
				+ "Hello there\n> quoted line\nbye\nFrom x@y.z Tue Jan  4 10:00:00 2011\n"
				+ "Subject: two\n\nSecond body\n");
		write(new File(archives, "sub/b.mbox"), "From q@b.c Wed Jan  5 10:00:00 2011\n"
				+ "Subject: three\n\nSub body\n> sub quote\n");
		File out = new File(folder.getRoot(), "out");
		// Options go after the two directories, in the position where main looks for "--unquoted".
		List<String> args = new ArrayList<String>(Arrays.asList(archives.getPath(), out.getPath()));
		args.addAll(Arrays.asList(options));
		SequenceFilesFromMailArchives.main(args.toArray(new String[0]));

		Configuration conf = new Configuration();
		// All records the tests assert on are expected in the single file "chunk-0".
		SequenceFile.Reader reader = new SequenceFile.Reader(FileSystem.getLocal(conf),
				new Path(out.getPath(), "chunk-0"), conf);
		List<String> records = new ArrayList<String>();
		Text key = new Text();
		Text value = new Text();
		while (reader.next(key, value)) {
			// Text.toString returns the stored string, so a record reads like "archives|Second
			// body".
			records.add(key + "|" + value);
		}
		reader.close();
		return records;
	}

	@Test
	public void writesEachMessageBodyUnderItsDirectory() throws Exception {
		// Without the option, the quoted lines stay in the bodies with their "> " marker.
		assertEquals(Arrays.asList("archives|Hello there\n> quoted line\nbye", "archives|Second body",
				"/archivesb.mbox|Sub body\n> sub quote"), convert());
	}

	@Test(expected = IllegalStateException.class)
	public void unreadableArchiveFailsTheConversion() throws Exception {
		// Written with its checksum, then changed behind it, the archive fails to read. The cached
		// file systems are dropped first, as an HBase test in this JVM turns their checks off.
		FileSystem.closeAll();
		File corrupt = new File(folder.getRoot(), "archives/corrupt.mbox");
		// Creating through Hadoop's local file system writes an empty file together with its
		// checksum, which the plain java.io write on the next line does not update.
		FileSystem.getLocal(new Configuration()).create(new Path(corrupt.getPath())).close();
		write(corrupt, "From a@b.c Mon Jan  3 10:00:00 2011\n");
		convert();
	}

	@Test
	public void unquotedLeavesQuotedLinesOutInSubdirectoriesToo() throws Exception {
		// Against the first test, only the lines starting with "> " vanish; the other body lines
		// and all keys are unchanged.
		assertEquals(Arrays.asList("archives|Hello there\nbye", "archives|Second body",
				"/archivesb.mbox|Sub body"), convert("--unquoted"));
	}
}
