/*
 * Holds one link or image bracket: its node, two source positions, an image flag, and links to the
 * previous bracket and to a delimiter run, forming a chain that runs backward. The two factories
 * differ only in the image flag. active and skipped are the only mutable fields; they start as
 * true and false.
 */
package app.markdown.block;

import app.markdown.node.MarkdownNode;
import app.markdown.text.SourcePosition;

public class Bracket {
	public final MarkdownNode node;
	/**
	 Previous bracket
	 */
	public final Bracket previous;
	public final SourcePosition openerText;
	public final SourcePosition closerText;
	public final boolean image;
	/**
	 Previous delimiter before this Bracket
	 */
	public final DelimiterRun delimiters;
	public boolean active = true;
	public boolean skipped = false;

	private Bracket(MarkdownNode node, SourcePosition input, SourcePosition text, Bracket previous, DelimiterRun delimiters, boolean image) {
		this.node = node;
		// The input and text parameters fill openerText and closerText respectively.
		openerText = input;
		closerText = text;
		this.image = image;
		this.previous = previous;
		this.delimiters = delimiters;
	}

	public static Bracket createImage(MarkdownNode node, SourcePosition input, SourcePosition text, Bracket previous, DelimiterRun delimiters) {
		return new Bracket(node, input, text, previous, delimiters, true);
	}

	public static Bracket createLink(MarkdownNode node, SourcePosition input, SourcePosition text, Bracket previous, DelimiterRun delimiters) {
		return new Bracket(node, input, text, previous, delimiters, false);
	}
}
