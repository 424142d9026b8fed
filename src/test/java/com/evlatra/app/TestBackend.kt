package com.evlatra.app

import com.evlatra.stubs.backend.BackendStandIn
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The backend stand-in on the port that `evlatra.api` (set by the pom) names, started once. */
object TestBackend {
    /**
     * Every server here binds the port that the evlatra.api property names, because the app calls
     * that address.
     */
    val port: Int = URL(System.getProperty("evlatra.api")).port
    /**
     * The default data is read once so that restart() can go back to it after a test swaps in
     * other data.
     */
    private val original = BackendStandIn::class.java.getResourceAsStream("/backend-data.json")!!.bufferedReader().readText()
    var server: BackendStandIn = BackendStandIn(port).start()
        private set

    /** Restarts the stand-in with the given data (the stand-in's own data by default). */
    fun restart(dataText: String = original) {
        // The old server must stop first because the new one binds the same port.
        server.stop()
        server = BackendStandIn(port, dataText).start()
    }

    /**
     * Runs block while a plain server on the backend's port answers every request with body and status,
     * each answer held until gate opens when one is given.
     */
    fun <T> withRawServer(body: String?, status: Int = 200, gate: CountDownLatch? = null, block: () -> T): T {
        server.stop()
        // With a null body nothing listens on the port, so requests fail to connect.
        val raw = body?.let { text ->
            HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
                createContext("/") { ex ->
                    gate?.await(10, TimeUnit.SECONDS)
                    val bytes = text.toByteArray()
                    ex.sendResponseHeaders(status, bytes.size.toLong())
                    ex.responseBody.use { it.write(bytes) }
                }
                start()
            }
        }
        try {
            return block()
        } finally {
            raw?.stop(0)
            // The server always comes back with its default data, even when block throws, and data
            // set earlier through restart() is not restored.
            server = BackendStandIn(port).start()
        }
    }

    fun originalData(): String = original
}
