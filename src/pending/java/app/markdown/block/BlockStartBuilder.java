/*
 * A mutable BlockStartSpec that records the parsers to start, plus an optional index, column and
 * seal flag. Each setter returns this so calls can be chained.
 */
package app.markdown.block;

import app.markdown.parser.BlockReader;
import app.markdown.parser.BlockStartSpec;

public class BlockStartBuilder extends BlockStartSpec {
	private final BlockReader[] parsers;

	/**
	 * -1 marks a position that was never set.
	 */
	private int newIndex = -1;
	private int newColumn = -1;
	private boolean sealed = false;

	public BlockStartBuilder(BlockReader... parsers) {
		// The array reference is stored as given, without a copy.
		this.parsers = parsers;
	}

	@Override
	public BlockStartSpec atColumn(int newColumn) {
		this.newColumn = newColumn;
		return this;
	}

	@Override
	public BlockStartSpec atIndex(int newIndex) {
		this.newIndex = newIndex;
		return this;
	}

	@Override
	public BlockStartSpec seal() {
		this.sealed = true;
		return this;
	}

	public BlockReader[] getBlockParsers() {
		return parsers;
	}

	public int getNewIndex() {
		return newIndex;
	}

	public int getNewColumn() {
		return newColumn;
	}

	public boolean isSealed() {
		return sealed;
	}
}
