/*
 * An immutable continuation result that holds an index, a column and a replaceActive flag, all
 * fixed at construction.
 */
package app.markdown.block;

import app.markdown.parser.BlockContinuation;

public class BlockStartResult extends BlockContinuation {
	private final int index;
	private final int column;
	private final boolean replaceActive;

	public BlockStartResult(int index, int column, boolean replaceActive) {
		this.index = index;
		this.column = column;
		this.replaceActive = replaceActive;
	}

	public int getColumn() {
		return column;
	}

	public int getIndex() {
		return index;
	}

	public boolean isReplaceActive() {
		return replaceActive;
	}
}
