package eu.pelvavo.analysis.examples;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.hadoop.conf.Configuration;
import org.apache.mahout.text.ChunkedWriter;

/**
 * Only files directly under the start path use UnquotedHandler; subdirectories are walked by a
 * base-class instance.
 */
public class UnquotedArchiveToSequenceFile extends
    MailArchiveToSequenceFile {

	public UnquotedArchiveToSequenceFile(Configuration conf,String prefix, ChunkedWriter writer,
	    Charset charset) throws IOException {
		  super(conf,prefix, writer, charset, new UnquotedHandler(writer));
	}
}
