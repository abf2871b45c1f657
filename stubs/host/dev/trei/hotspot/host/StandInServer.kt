// Server stand-in for the app's servers (runtime config, update manifest and APK, analytics, issue
// reports), none of which can be reached here. One HTTPS server on this machine answers all their
// hostnames (stubs/hosts maps them to 127.0.0.1): GET serves the files of its folder, with a JSON
// content type for .json; POST appends the body as a line to <last path segment>.log there.
package dev.trei.hotspot.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StandInServer {
    /** The folder served: `server/` of the checkout unless -Dstandin.dir says otherwise. */
    var dir = File(System.getProperty("standin.dir", "server"))
    private var server: HttpsServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val password = "standin".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("standin.keystore")).inputStream().use { load(it, password) }
        }
        val keyManagers = KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers
        val tls = SSLContext.getInstance("TLS", "SunJSSE").apply { init(keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange -> exchange.use(::answer) }
            executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            start()
        }
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        when (exchange.requestMethod) {
            "GET" -> {
                val file = File(dir, path)
                if (!file.isFile) return exchange.sendResponseHeaders(404, -1)
                val type = if (path.endsWith(".json")) "application/json" else "application/octet-stream"
                exchange.responseHeaders.add("Content-Type", type)
                exchange.sendResponseHeaders(200, file.length())
                file.inputStream().use { it.copyTo(exchange.responseBody) }
            }
            "POST" -> {
                val body = exchange.requestBody.readBytes()
                synchronized(this) {
                    dir.mkdirs()
                    File(dir, path.substringAfterLast('/') + ".log").appendBytes(body + '\n'.code.toByte())
                }
                exchange.sendResponseHeaders(204, -1)
            }
            else -> exchange.sendResponseHeaders(405, -1)
        }
    }
}
