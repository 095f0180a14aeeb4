/*
 * Builds a Lucene 3.0 token chain: standard tokenizing and filtering, lowercasing, removal of
 * English stop words, then a final filter that drops any token no longer than lowerBound and any
 * token made only of ASCII digits. When enablePositionIncrement is set, both the stop filter and
 * the final filter carry the increments of dropped tokens over to the next kept token, so phrase
 * positions keep their gaps.
 */
package eu.pelvavo.analysis.lucene;

import java.io.IOException;
import java.io.Reader;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.StopAnalyzer;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;
import org.apache.lucene.util.Version;

/**
 * 
 * Analyzer that filters stopwords, forces lowercase filter and removes digit
 * only phrases and phrases that are not longer than the lower bound
 * (2 chars by default)
 * 
 */
public final class CleansingAnalyzer extends Analyzer{

	/**
	 * Inclusive limit: with the default 2, "ab" is dropped and "abc" kept.
	 */
	private final int lowerBound;
	private final boolean enablePositionIncrement;
	
	public CleansingAnalyzer() {
		this(2, false);
	}
	
	public CleansingAnalyzer(int lowerBound, boolean enablePositionIncrement) {
		this.lowerBound = lowerBound;
		this.enablePositionIncrement = enablePositionIncrement;
	}

	/**
	 * Builds a fresh chain on each call; nothing is reused between readers.
	 */
	@Override
	public TokenStream tokenStream(String fieldName, Reader reader) {
		// Lowercasing precedes the stop filter; its first argument records stop-word gaps as
		// position increments when enablePositionIncrement is set.
		return new CleansingFilter(new StopFilter(enablePositionIncrement, new LowerCaseFilter(
				new StandardFilter(new StandardTokenizer(Version.LUCENE_30,
						reader))), StopAnalyzer.ENGLISH_STOP_WORDS_SET, true),
				lowerBound, enablePositionIncrement);
	}

	private static class CleansingFilter extends TokenFilter {

		private final int lowerBound;
		private final boolean enablePositionIncrement;
		/**
		 * Used with matches(), so the whole token must be digits: "42" is dropped, "4g" is kept.
		 */
		private final Pattern digitPattern = Pattern.compile("[0-9]*");
		private final TermAttribute termAtt = this
				.addAttribute(TermAttribute.class);
		private final PositionIncrementAttribute posIncrAtt = this
				.addAttribute(PositionIncrementAttribute.class);

		protected CleansingFilter(TokenStream input, int lowerBound,
				boolean enablePositionIncrement) {
			super(input);
			this.lowerBound = lowerBound;
			this.enablePositionIncrement = enablePositionIncrement;
		}
		
		/**
		 * Same defaults as the analyzer's no-argument constructor.
		 */
		protected CleansingFilter(TokenStream input){
			this(input, 2, false);
		}

		@Override
		public boolean incrementToken() throws IOException {
			// Sum of the increments of tokens dropped in this call; with increments enabled, input
			// "data", "42", "set" at increment 1 each gives "set" an increment of 2.
			int skippedPositions = 0;
			while (input.incrementToken()) {
				String token = new String(termAtt.termBuffer(), 0, termAtt
						.termLength());
				if (!isTooShort(token) && !isDigitOnly(token)) {
					if (enablePositionIncrement) {
						posIncrAtt.setPositionIncrement(posIncrAtt
								.getPositionIncrement()
								+ skippedPositions);
					}
					return true;
				}
				// A dropped token's own increment, which may already include stop-word gaps, is
				// added so no gap is lost.
				skippedPositions += posIncrAtt.getPositionIncrement();
			}
			// End of input: any tokens dropped at the tail leave no trace.
			return false;
		}

		private boolean isTooShort(String token) {
			return token.length() <= lowerBound;
		}

		private boolean isDigitOnly(String token) {
			return digitPattern.matcher(token).matches();
		}

		/**
		 * Combines the super hash with the pattern, both settings and the two attribute instances,
		 * matching the fields compared in equals.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = super.hashCode();
			result = prime * result
					+ ((digitPattern == null) ? 0 : digitPattern.hashCode());
			result = prime * result + (enablePositionIncrement ? 1231 : 1237);
			result = prime * result + lowerBound;
			result = prime * result
					+ ((posIncrAtt == null) ? 0 : posIncrAtt.hashCode());
			result = prime * result + ((termAtt == null) ? 0 : termAtt.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			// Defers first to TokenFilter's equality; then every field used in hashCode must
			// match.
			if (!super.equals(obj))
				return false;
			if (!(obj instanceof CleansingFilter))
				return false;
			CleansingFilter other = (CleansingFilter) obj;
			if (digitPattern == null) {
				if (other.digitPattern != null)
					return false;
			} else if (!digitPattern.equals(other.digitPattern))
				return false;
			if (enablePositionIncrement != other.enablePositionIncrement)
				return false;
			if (lowerBound != other.lowerBound)
				return false;
			if (posIncrAtt == null) {
				if (other.posIncrAtt != null)
					return false;
			} else if (!posIncrAtt.equals(other.posIncrAtt))
				return false;
			if (termAtt == null) {
				if (other.termAtt != null)
					return false;
			} else if (!termAtt.equals(other.termAtt))
				return false;
			return true;
		}

	}
}
