/*
 * Recognizes block quote lines: a '>' preceded by less than INDENT_LIMIT of indentation. The
 * factory starts a new parser on such a line, and tryContinue keeps an open quote going on later
 * lines. Both place content just past the marker plus one optional space or tab. The quote is a
 * container that accepts any child block.
 */
package app.markdown.block;

import app.markdown.node.BlockNode;
import app.markdown.node.QuoteBlock;
import app.markdown.parser.BaseBlockParser;
import app.markdown.parser.BaseBlockParserFactory;
import app.markdown.parser.BlockContinuation;
import app.markdown.parser.BlockStartSpec;
import app.markdown.parser.LineState;
import app.markdown.parser.ParserMatch;
import app.markdown.util.CharScanner;

public class BlockQuoteParser extends BaseBlockParser {
	private final QuoteBlock block = new QuoteBlock();

	@Override
	public QuoteBlock getBlock() {
		return block;
	}

	@Override
	public BlockContinuation tryContinue(LineState state) {
		int nextIndex = state.getNextNonSpaceIndex();

		if (isBlockQuoteMarker(state, nextIndex)) {
			// skip over >
			int newColumn = state.getColumn() + state.getIndent() + 1;

			CharSequence line = state.getLine()
			                         .getContent();
			nextIndex++;

			if (CharScanner.isSpaceOrTab(line, nextIndex)) {
				// optional following space or tab, column gets advanced
				newColumn++;
			}

			return BlockContinuation.atColumn(newColumn);
		} else {
			// A line without the marker does not continue this quote.
			return BlockContinuation.none();
		}
	}

	@Override
	public boolean canContain(BlockNode paragraph) {
		return true;
	}

	private static boolean isBlockQuoteMarker(LineState state, int nextNonSpace) {
		CharSequence line = state.getLine().getContent();
		// The length check keeps charAt in range when nothing but spaces follows the indent.
		return state.getIndent() < CharScanner.INDENT_LIMIT && nextNonSpace < line.length() && line.charAt(nextNonSpace) == '>';
	}

	@Override
	public boolean isContainer() {
		return true;
	}

	public static class BlockQuoteStartFactory extends BaseBlockParserFactory {

		@Override
		public BlockStartSpec tryStart(LineState state, ParserMatch matchedBlockParser) {
			int nextIndex = state.getNextNonSpaceIndex();

			if (isBlockQuoteMarker(state, nextIndex)) {
				// skip over >
				int newColumn = state.getColumn() + state.getIndent() + 1;

				CharSequence line = state.getLine().getContent();
				nextIndex++;
				// optional following space or tab, column gets advanced
				if (CharScanner.isSpaceOrTab(line, nextIndex)) {
					newColumn++;
				}

				// Uses the same column rule as tryContinue, applied to a fresh parser.
				return BlockStartSpec.of(new BlockQuoteParser()).atColumn(newColumn);
			} else {
				return BlockStartSpec.none();
			}
		}
	}
}
