/*
 * Turns markdown into HTML in which spoiler text is wrapped in blurred elements that toggle on
 * click. The spoiler markers are plain text for the parser, and they are swapped for HTML after
 * rendering. A whole spoiler strips the inner markers and wraps everything in one div with id 0.
 * Inline spoilers become spans numbered from 1, and each onclick script toggles blurry-text on its
 * own id.
 */
package app.comments

import org.commonmark.parser.Parser as MarkdownParser
import org.commonmark.renderer.html.HtmlRenderer

/**
 * Handles markdown parsing
 * and renders **spoilered** text.
 */
class SpoilerFormatter {

    companion object {
        private val parser = MarkdownParser.builder().build()
        /**
         * With escapeHtml set, raw HTML in the markdown renders as text, so the only live tags are
         * the ones inserted below.
         */
        private val renderer = HtmlRenderer.builder().escapeHtml(true).sanitizeUrls(true).build()
    }

    /** the script to apply on each **spoiler** element. */
    private fun spoilerScript(seqNo: Int) = "const element = document.getElementById('$seqNo');" +
            "if (element.classList.contains('blurry-text'))" +
            "    element.classList.remove('blurry-text');" +
            "else" +
            "    element.classList.add('blurry-text');"

    /** @return HTML rendered from [markdownText] with whole and partial spoilers. */
    fun applySpoilers(markdownText: String, wholeSpoiler: Boolean): String {
        var text: String = markdownText
        if (wholeSpoiler) {
            text = "[__whole_spoiler]" +
                    markdownText
                        .replace("[spoiler]", "")
                        .replace("[/spoiler]", "") +
                   "[/__whole_spoiler]"
        }

        val document = parser.parse(text)
        var html = renderer.render(document)

        html = html.replaceFirst("[__whole_spoiler]", "<div id=\"0\" class=\"blurry-text\" onclick=\"${spoilerScript(0)}\">", false)
        html = html.replace("[/__whole_spoiler]", "</div>", false)

        var seqNo = 1
        // Each pass replaces the first opening marker that remains, so ids follow document order:
        // "a [spoiler]x[/spoiler] b [spoiler]y[/spoiler]" gives spans 1 and 2.
        while (html.indexOf("[spoiler]", 0, false) != -1) {
            html = html.replaceFirst("[spoiler]", "<span id=\"$seqNo\" class=\"blurry-text\" onclick=\"${spoilerScript(seqNo)}\">", false)
            seqNo++
        }
        // Closing markers carry no id, so they are all replaced in one call.
        return html.replace("[/spoiler]", "</span>", false)
    }
}
