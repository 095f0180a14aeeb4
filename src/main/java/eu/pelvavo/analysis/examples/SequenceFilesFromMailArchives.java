/*
 * Takes an input and an output directory from the command line, opens one ChunkedWriter on the
 * output and walks the input tree with either the plain or the unquoted archive walker. Both
 * walkers get an empty prefix and the UTF-8 charset, and the writer is closed in every case once
 * the walk ends.
 */
package eu.pelvavo.analysis.examples;

import java.nio.charset.Charset;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.mahout.text.ChunkedWriter;

/**
 * Command line start: turns a directory tree of mbox archives into Mahout sequence files.
 */
public class SequenceFilesFromMailArchives {

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Usage: SequenceFilesFromMailArchives <input dir> <output dir> [--unquoted]");
			System.exit(1);
		}
		Configuration conf = new Configuration();
		ChunkedWriter writer = new ChunkedWriter(conf, 64, new Path(args[1]));
		Charset charset = Charset.forName("UTF-8");
		// Only an exact third argument "--unquoted" selects the unquoted walker; any other extra
		// argument is ignored and the plain walker runs.
		MailArchiveToSequenceFile walker = args.length > 2 && "--unquoted".equals(args[2])
				? new UnquotedArchiveToSequenceFile(conf, "", writer, charset)
				: new MailArchiveToSequenceFile(conf, "", writer, charset);
		try {
			walker.accept(new Path(args[0]));
		} finally {
			writer.close();
		}
	}
}
