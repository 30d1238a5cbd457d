// What the stand-in servers share: answering an exchange, reading a parameter of its query, and a
// picture of one colour that its file name decides.
package standins

import com.sun.net.httpserver.HttpExchange
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import javax.imageio.ImageIO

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

internal fun image(exchange: HttpExchange) {
    // Always 60 by 90 pixels: the size segment of a TMDB image path, such as w92 or original, is
    // ignored here.
    val picture = BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB)
    val colour = exchange.requestURI.path.substringAfterLast('/').hashCode() and 0x7f7f7f or 0x404040
    for (x in 0 until picture.width) for (y in 0 until picture.height) picture.setRGB(x, y, colour)
    val png = ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray()
    send(exchange, 200, png, "image/png")
}
