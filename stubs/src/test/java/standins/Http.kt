// What the stand-in servers share: answering an exchange and reading a parameter of its query.
package standins

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder

internal fun reply(exchange: HttpExchange, status: Int, body: String) =
    send(exchange, status, body.toByteArray(), "application/json")

internal fun send(exchange: HttpExchange, status: Int, bytes: ByteArray, type: String) {
    exchange.responseHeaders.add("Content-Type", type)
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.write(bytes)
}

internal fun queryParameter(exchange: HttpExchange, name: String): String? =
    exchange.requestURI.rawQuery?.split('&')?.firstOrNull { it.substringBefore('=') == name }
        ?.let { URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
