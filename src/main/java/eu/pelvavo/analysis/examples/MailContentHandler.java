/*
 * SAX handler that accepts a prefix string before receiving parse events.
 */
package eu.pelvavo.analysis.examples;

import org.xml.sax.ContentHandler;

public interface MailContentHandler extends ContentHandler {
	void setPrefix(String prefix);
}
