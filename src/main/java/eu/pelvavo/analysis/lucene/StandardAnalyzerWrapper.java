/*
 * Hands token stream creation to one Lucene 3.0 StandardAnalyzer held by each wrapper instance,
 * passing field name and reader through unchanged.
 */
package eu.pelvavo.analysis.lucene;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.util.Version;

public final class StandardAnalyzerWrapper extends Analyzer{
	
	private final Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_30);
	
	@Override
	public TokenStream tokenStream(String fieldName, Reader reader) {
		return analyzer.tokenStream(fieldName, reader);
	}

}
