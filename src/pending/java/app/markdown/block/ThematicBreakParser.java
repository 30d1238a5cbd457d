/*
 * Parser for a thematic break: a leaf block that ignores its lines, holds no children and never
 * continues past its own line.
 */
package app.markdown.block;

import app.markdown.input.InputLine;
import app.markdown.node.BlockNode;
import app.markdown.node.ThematicBreakNode;
import app.markdown.parser.BaseBlockParser;
import app.markdown.parser.BlockContinuation;
import app.markdown.parser.LineState;

public class ThematicBreakParser extends BaseBlockParser {
	private final ThematicBreakNode block = new ThematicBreakNode();

	@Override
	public ThematicBreakNode getBlock() {
		return block;
	}

	@Override
	public BlockContinuation tryContinue(LineState state) {
		// A break is one line, so no following line continues it.
		return BlockContinuation.none();
	}

	@Override
	public void addLine(InputLine lines) { }

	@Override
	public boolean canContain(BlockNode paragraph) {
		// Returns false for every block, so nothing can nest inside a break.
		return false;
	}

	@Override
	public boolean isContainer() {
		return false;
	}
}
