package com.evlatra.app

import com.evlatra.stubs.backend.BackendStandIn
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL

/** The backend stand-in on the port that `evlatra.api` (set by the pom) names, started once. */
object TestBackend {
    val port: Int = URL(System.getProperty("evlatra.api")).port
    private val original = BackendStandIn::class.java.getResourceAsStream("/backend-data.json")!!.bufferedReader().readText()
    var server: BackendStandIn = BackendStandIn(port).start()
        private set

    /** Restarts the stand-in with the given data (the stand-in's own data by default). */
    fun restart(dataText: String = original) {
        server.stop()
        server = BackendStandIn(port, dataText).start()
    }

    /** Runs block while a plain server on the backend's port answers every request with body. */
    fun <T> withRawServer(body: String?, block: () -> T): T {
        server.stop()
        val raw = body?.let { text ->
            HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
                createContext("/") { ex ->
                    val bytes = text.toByteArray()
                    ex.sendResponseHeaders(200, bytes.size.toLong())
                    ex.responseBody.use { it.write(bytes) }
                }
                start()
            }
        }
        try {
            return block()
        } finally {
            raw?.stop(0)
            server = BackendStandIn(port).start()
        }
    }

    fun originalData(): String = original
}
