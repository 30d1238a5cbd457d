/*
 * Turns an IMDb CSV export, opened through a ContentResolver, into ImdbListEntry values.
 * parseRatings reads the whole file into memory, locates columns by their header names, and maps
 * each non-blank data row through splitCsv and mediaType. The traktId of every entry it builds is
 * null.
 */
package app.data

import android.content.ContentResolver
import android.net.Uri
import app.model.ImdbListEntry
import app.model.MediaType
import java.nio.charset.Charset
import java.time.LocalDate
import java.time.ZoneId

/**
 * Reads an IMDb list or ratings export (CSV with a header row): each title's IMDb id, kind, place
 * in the list and the day it was added or rated.
 */
class ImdbListParser(private val contentResolver: ContentResolver, private val charset: Charset) {

    /**
     * Because columns are found by header name, their order in the file does not matter, and every
     * column except Const may be absent.
     */
    fun parseRatings(uri: Uri): List<ImdbListEntry> {
        val lines = contentResolver.openInputStream(uri)!!.bufferedReader(charset).use { it.readLines() }
        // An empty file yields no entries instead of failing the header check.
        if (lines.isEmpty()) return emptyList()
        val header = splitCsv(lines.first())
        val id = header.indexOf("Const")
        val type = header.indexOf("Title Type")
        val position = header.indexOf("Position")
        // Either header name can hold the date, and the first column that matches either one is
        // used.
        val added = header.indexOfFirst { it == "Created" || it == "Date Rated" }
        // Only Const is required; when it is missing this throws IllegalArgumentException before
        // any row is read.
        require(id >= 0) { "Not an IMDb export: no Const column" }
        // The index counts only non-blank rows, so a row without a Position falls back to its
        // 1-based place: the third data row gets rank 3.
        return lines.drop(1).filter { it.isNotBlank() }.mapIndexed { index, line ->
            val cells = splitCsv(line)
            // Only the first ten characters of the date cell are parsed as an ISO day, so any time
            // part is dropped, and the entry is placed at midnight in the device's time zone.
            ImdbListEntry(
                imdbId = cells[id],
                type = mediaType(cells.getOrNull(type)),
                rank = cells.getOrNull(position)?.toIntOrNull() ?: (index + 1),
                addedAt = cells.getOrNull(added)?.takeIf { it.isNotEmpty() }
                    ?.let { LocalDate.parse(it.take(10)).atStartOfDay(ZoneId.systemDefault()) },
                traktId = null,
            )
        }
    }

    /**
     * Matches both the compact and the spaced forms of IMDb title types, ignoring case; any other
     * value, or a missing column, counts as a movie.
     */
    private fun mediaType(titleType: String?) = when (titleType?.lowercase()) {
        "tvseries", "tv series", "tvminiseries", "tv mini series" -> MediaType.SHOW
        "tvepisode", "tv episode" -> MediaType.EPISODE
        else -> MediaType.MOVIE
    }

    /** One CSV row; a quoted cell may hold commas and doubled quotes. */
    private fun splitCsv(line: String): List<String> {
        val cells = ArrayList<String>()
        val cell = StringBuilder()
        var quoted = false
        var i = 0
        while (i < line.length) {
            val c = line[i]
            when {
                // Inside quotes, two quotes in a row stand for one literal quote; the i++ here
                // together with the loop's own i++ skips both of them.
                quoted && c == '"' && line.getOrNull(i + 1) == '"' -> { cell.append('"'); i++ }
                // A lone quote opens or closes a quoted run and is not kept, so a"b"c reads as
                // abc.
                c == '"' -> quoted = !quoted
                // A comma ends a cell only outside quotes.
                c == ',' && !quoted -> { cells.add(cell.toString()); cell.setLength(0) }
                else -> cell.append(c)
            }
            i++
        }
        // The last cell has no comma after it, so it is added after the loop: an empty line gives
        // one empty cell, and "a," gives "a" and "".
        cells.add(cell.toString())
        return cells
    }

    companion object {
        /**
         * UTF-8, offered to callers that build a parser; the parser itself always reads with
         * whichever charset it was given.
         */
        val DEFAULT_SOURCE: Charset = Charsets.UTF_8
    }
}
