/*
 * Feeds one sentence through CleansingAnalyzer, built with no arguments and with (2, true), and
 * through StandardAnalyzerWrapper, recording each term with its position increment. The tests
 * compare the terms that survive and their increments, and check that the wrapper yields exactly
 * the same list as StandardAnalyzer for Lucene 3.0.
 */
package eu.pelvavo.analysis.lucene;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.util.Version;
import org.junit.Test;

/**
 * Reads the terms of CleansingAnalyzer and StandardAnalyzerWrapper as Lucene does.
 */
public class AnalyzersTest {

	private static final String TEXT = "The 2011 Hadoop cluster is UP and running at 42 nodes";

	/**
	 * Returns each term followed by its position increment, e.g. "hadoop/3".
	 */
	private static List<String> tokens(Analyzer analyzer, String text) throws Exception {
		TokenStream stream = analyzer.tokenStream("body", new StringReader(text));
		CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
		PositionIncrementAttribute increment = stream.addAttribute(PositionIncrementAttribute.class);
		List<String> tokens = new ArrayList<String>();
		while (stream.incrementToken()) {
			// CharTermAttribute.toString returns the current term text.
			tokens.add(term + "/" + increment.getPositionIncrement());
		}
		return tokens;
	}

	@Test
	public void defaultAnalyzerDropsStopWordsShortAndDigitOnlyTokens() throws Exception {
		// Only four lowercased terms are left; "The", "2011", "is", "UP", "and", "at" and "42" are
		// all removed.
		assertEquals(Arrays.asList("hadoop/1", "cluster/1", "running/1", "nodes/1"),
				tokens(new CleansingAnalyzer(), TEXT));
	}

	@Test
	public void positionIncrementsCountStopWordsAndDroppedTokens() throws Exception {
		// Increments include the removed tokens before each term: The, 2011, Hadoop gives
		// hadoop/3; cluster follows directly; is, UP, and, running gives 4; at, 42, nodes gives 3.
		assertEquals(Arrays.asList("hadoop/3", "cluster/1", "running/4", "nodes/3"),
				tokens(new CleansingAnalyzer(2, true), TEXT));
	}

	@Test
	public void wrapperGivesStandardAnalyzerTerms() throws Exception {
		// Both analyzers run on the same text, so any difference in terms or increments fails the
		// test.
		assertEquals(tokens(new StandardAnalyzer(Version.LUCENE_30), TEXT),
				tokens(new StandardAnalyzerWrapper(), TEXT));
	}
}
