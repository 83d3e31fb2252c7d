// Stand-in for the loader's diagnostics server, which cannot be had here. It serves on 127.0.0.1,
// on a free port: POST /api/diagnostics keeps each JSON body in order in `received`, prints it and
// answers 204; /api/health answers 200; any other path answers 404.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue

class DiagnosticsServer : AutoCloseable {

    val received = LinkedBlockingQueue<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val code = when (exchange.requestURI.path) {
                "/api/diagnostics" -> {
                    val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                    println("diagnostics server received: $body")
                    received.put(body)
                    204
                }
                "/api/health" -> 200
                else -> 404
            }
            exchange.sendResponseHeaders(code, -1)
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
