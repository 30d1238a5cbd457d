package app.tmdb.parser

import K1.h_2
import S1.g_2
import S1.k_2
import S1.l_2
import app.tmdb.model.NowPlaying

class PagedIdsParser : k_2<NowPlaying>() {

    /**
     * Reads only ids and paging counts; other fields of each result are ignored.
     */
    override fun d(parser: h_2, context: g_2): NowPlaying {
        val node: l_2 = context.z0(parser)
        // Presized to the result count, one id per entry in the order the response lists them.
        val ids = ArrayList<Int>(node.O("results").size())

        for (resultNode in node.O("results")) {
            ids.add(resultNode.O("id").o())
        }

        // page, total_pages and total_results are read as given, with no range check.
        val page = node.O("page").o()
        val totalPages = node.O("total_pages").o()
        val totalResults = node.O("total_results").o()

        return NowPlaying(ids, page, totalPages, totalResults)
    }
}
