/*
 * Wraps a list of delimiter nodes with open and close flags and previous and next links, so runs
 * form a doubly linked list. getInitialLength returns the size taken at construction, while length
 * follows the list as it is now, so the two differ if the list changes.
 */
package app.markdown.block;

import app.markdown.delimiter.DelimiterNodes;
import app.markdown.node.MarkdownNode;

import java.util.List;

/**
 * Contains nodes for a delimiter run.
 */
public class DelimiterRun implements DelimiterNodes {
	public final List nodes;
	public final char delimiterChar;

	private final boolean canOpen;
	private final boolean canClose;
	private final int size;
	public DelimiterRun previous;
	public DelimiterRun next;

	public DelimiterRun(List nodes, char delimiterChar, boolean canOpen, boolean canClose, DelimiterRun previous) {
		this.nodes = nodes;
		this.delimiterChar = delimiterChar;
		this.canOpen = canOpen;
		this.canClose = canClose;
		this.previous = previous;
		// A snapshot of the node count at construction; it is not updated later.
		this.size = nodes.size();
	}

	@Override
	public Iterable firstNodes(int max) {
		// max is checked against the current length. With 3 nodes, values 1 to 3 pass, and 0 or 4
		// throws.
		if (max < 1 || max > length()) {
			throw new IllegalArgumentException("length must be between 1 and " + length() + ", was " + max);
		}
		// subList returns a view, so changes made through it alter nodes.
		return nodes.subList(0, max);
	}

	@Override
	public int getInitialLength() {
		return size;
	}

	@Override
	public Iterable lastNodes(int max) {
		if (max < 1 || max > length()) {
			throw new IllegalArgumentException("length must be between 1 and " + length() + ", was " + max);
		}
		// With 5 nodes and max 2, this returns indices 3 and 4.
		return nodes.subList(nodes.size() - max, nodes.size());
	}

	@Override
	public boolean canOpen() {
		return canOpen;
	}

	@Override
	public MarkdownNode firstNode() {
		// An empty list throws here.
		return (MarkdownNode) nodes.get(0);
	}

	@Override
	public boolean canClose() {
		return canClose;
	}

	@Override
	public MarkdownNode lastNode() {
		return (MarkdownNode) nodes.get(nodes.size() - 1);
	}

	@Override
	public int length() {
		return nodes.size();
	}
}
