package eu.pelvavo.analysis.examples;

import java.io.IOException;

import org.apache.mahout.text.ChunkedWriter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Writes the body of each message that MboxParser reports, its lines separated by newlines, to
 * the writer under the prefix last set.
 */
public class MailHandler extends DefaultHandler implements MailContentHandler {

	private final ChunkedWriter writer;
	private String prefix;
	private StringBuilder body;
	/**
	 * True inside a q element, that is while a quoted line is reported.
	 */
	protected boolean quoted;

	public MailHandler(ChunkedWriter writer) {
		this.writer = writer;
	}

	@Override
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		// A body starts on any element with class "email-entry", whatever its name, and replaces a
		// body not yet written.
		if ("email-entry".equals(atts.getValue("class"))) {
			body = new StringBuilder();
		} else if ("q".equals(localName)) {
			quoted = true;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (body != null) {
			// Each characters call becomes one line: newlines go between calls, never after the
			// last, so "a" then "b" give "a\nb".
			if (body.length() > 0) {
				body.append('\n');
			}
			body.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if ("q".equals(localName)) {
			quoted = false;
		} else if ("div".equals(localName) && body != null) {
			try {
				writer.write(prefix, body.toString());
			} catch (IOException e) {
				// Wrapped so the IOException can leave through the SAX throws clause.
				throw new SAXException(e);
			}
			body = null;
		}
	}
}
