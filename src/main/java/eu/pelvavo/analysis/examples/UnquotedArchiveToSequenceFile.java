package eu.pelvavo.analysis.examples;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.hadoop.conf.Configuration;
import org.apache.mahout.text.ChunkedWriter;

/**
 * Parses every archive of the tree with UnquotedHandler; subdirectories are walked by base-class
 * instances that share it.
 */
public class UnquotedArchiveToSequenceFile extends
    MailArchiveToSequenceFile {

	public UnquotedArchiveToSequenceFile(Configuration conf,String prefix, ChunkedWriter writer,
	    Charset charset) throws IOException {
		  super(conf,prefix, writer, charset, new UnquotedHandler(writer));
	}
}
