package eu.pelvavo.analysis.examples;

import org.apache.mahout.text.ChunkedWriter;

/**
 * A MailHandler whose message bodies leave the quoted lines out.
 */
public class UnquotedHandler extends MailHandler {

	public UnquotedHandler(ChunkedWriter writer) {
		super(writer);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Text inside a q element is dropped before the base class sees it, so it adds no newline
		// either.
		if (!quoted) {
			super.characters(ch, start, length);
		}
	}
}
