/*
 * Joins lines with one newline between each pair, never before the first or after the last.
 */
package app.markdown.block;

class LineBuilder {
	private final StringBuilder buffer = new StringBuilder();
	private int lineCount = 0;

	public void appendLine(CharSequence line) {
		if (lineCount != 0) {
			buffer.append('\n');
		}

		buffer.append(line);
		lineCount++;
	}

	public String build() {
		return buffer.toString();
	}
}
