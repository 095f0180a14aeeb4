/*
 * Walks a directory tree on the Hadoop file system named by the configuration and runs every file
 * it reaches through Tika's MboxParser into one SAX content handler. The walk is driven through
 * the PathFilter contract: accept lists the children of the path it is given, hands each
 * subdirectory to listStatus with a fresh filter instance, and parses each plain file. Every
 * instance shares one handler, whose prefix is reset before each parse. accept always returns
 * false, so the listings it drives stay empty and only the handler's side effects remain.
 */
package eu.pelvavo.analysis.examples;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.mahout.text.ChunkedWriter;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.mbox.MboxParser;
import org.xml.sax.SAXException;

public class MailArchiveToSequenceFile implements PathFilter{
	
	private final String prefix;
	private final ChunkedWriter writer;
	private final Charset charset;
	private final MailContentHandler handler;
	private final FileSystem fs;
	private final Configuration conf;
	
	public MailArchiveToSequenceFile(Configuration conf,String prefix, ChunkedWriter writer, Charset charset) throws IOException {
	    this(conf,prefix, writer, charset, new MailHandler(writer));
	}

	public MailArchiveToSequenceFile(Configuration conf,String prefix, ChunkedWriter writer, Charset charset,
			MailContentHandler handler) throws IOException {
	    this.prefix = prefix;
	    this.writer = writer;
	    this.charset = charset;
	    this.handler = handler;
	    fs = FileSystem.get(conf);
	    this.conf = conf;
	}
	@Override
	public boolean accept(Path current) {
		try {
			FileStatus[] fstatus = fs.listStatus(current);
			for(FileStatus fst : fstatus){
				if(fst.isDir()){
					// Subdirectories get a new instance with the prefix extended by this
					// directory's name, which parses with this instance's handler on the same writer.
					fs.listStatus(fst.getPath(), new MailArchiveToSequenceFile(conf,prefix + File.separator + current.getName(),writer,charset,handler));
				}else{
					InputStream stream = null;
					try {
						MboxParser parser = new MboxParser();
						Metadata meta = new Metadata();
						stream = fs.open(fst.getPath());
						// Must come before parse, since the handler is shared; the prefix is
						// joined without a separator, so prefix "a" and directory "b" give "ab".
						handler.setPrefix(prefix+current.getName());
						parser.parse(stream, handler, meta);
					} catch (FileNotFoundException e) {
						throw new IllegalStateException(e);
					} catch (IOException e) {
						throw new IllegalStateException(e);
				    } catch (TikaException e) {
						throw new IllegalStateException(e);
					} catch (SAXException e) {
						throw new IllegalStateException(e);
					}finally{
						try {
							if (stream != null) {
								stream.close();
							}
						} catch (Exception e) {
							// ignore
						}
					}
				}
			}
			// Rejecting every path keeps listStatus results empty; the parsing is the real output.
			return false;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
