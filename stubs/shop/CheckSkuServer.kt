// Stand-in for the shop server (its maker's, not to be had) that PurchaseUiHelper.openPurchaseDialog
// POSTs CheckSkuRequest to. It answers POST /api/check-sku on 127.0.0.1 with [status], records each
// request, and stops by itself after [maxRequests] requests or [lifetimeMs]. The app reaches it when the
// preference "dralalio.launcher.key.SHOP_URL" holds [url].
package shop

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Timer
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.schedule
import kotlin.concurrent.thread

class CheckSkuServer(private val status: Int = 200, private val maxRequests: Int = 1, lifetimeMs: Long = 60_000) : AutoCloseable {
    class Recorded(val method: String, val path: String, val contentType: String?, val body: String)

    val requests = CopyOnWriteArrayList<Recorded>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/check-sku") { exchange ->
            requests += Recorded(exchange.requestMethod, exchange.requestURI.path,
                exchange.requestHeaders.getFirst("Content-Type"), exchange.requestBody.readBytes().decodeToString())
            exchange.sendResponseHeaders(if (exchange.requestMethod == "POST") status else 405, -1)
            exchange.close()
            if (requests.size >= maxRequests) thread { close() }
        }
        server.start()
        Timer(true).schedule(lifetimeMs) { close() }
    }

    override fun close() = server.stop(0)
}
