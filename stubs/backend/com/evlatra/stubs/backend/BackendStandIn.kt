// Stand-in for the app's backend (<base>auth_api.php?action=…, key api_key / X-API-KEY), which
// cannot be had here. It serves, from backend-data.json beside it, every action the app calls, in
// the shape the app reads ({"success":true,"data":…}), and the episodes' media bytes over HTTPS on
// loopback with a key it makes at start. Used by the tests and the README's start command.
package com.evlatra.stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

class BackendStandIn(private val port: Int = 0, dataText: String? = null) {
    private val rawData = dataText
        ?: BackendStandIn::class.java.getResourceAsStream("/backend-data.json")!!.bufferedReader().readText()
    private lateinit var api: HttpServer
    private lateinit var media: HttpsServer
    private lateinit var data: JSONObject
    private val tokens = mutableMapOf<String, JSONObject>()

    /** What the app posted that the backend keeps (reports), by action. */
    val received = mutableMapOf<String, MutableList<Map<String, String>>>()

    val apiBase: String get() = "http://127.0.0.1:${api.address.port}/admin/api/"
    val mediaBase: String get() = "https://127.0.0.1:${media.address.port}/media"

    fun start(): BackendStandIn {
        media = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(sslContext)
            createContext("/media/") { serveMedia(it) }
            executor = Executors.newCachedThreadPool()
            start()
        }
        // The JVM that runs the app trusts the key, as a device trusts a server's certificate.
        SSLContext.setDefault(sslContext)
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.socketFactory)
        data = JSONObject(rawData.replace("{media}", mediaBase))
        api = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/admin/api/auth_api.php") { serveApi(it) }
            executor = Executors.newCachedThreadPool()
            start()
        }
        return this
    }

    fun stop() {
        api.stop(0)
        media.stop(0)
    }

    companion object {
        /** One key a JVM: made at the first start, kept by every restart. */
        private val sslContext: SSLContext by lazy { makeSslContext() }

        private fun makeSslContext(): SSLContext {
            val dir = File(System.getProperty("java.io.tmpdir"), "evlatra-standin-" + UUID.randomUUID()).apply { mkdirs() }
            val store = File(dir, "key.p12")
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val proc = ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-storetype", "PKCS12", "-keystore", store.path, "-storepass", "standin", "-keypass", "standin")
                .redirectErrorStream(true).start()
            proc.inputStream.readBytes()
            check(proc.waitFor() == 0) { "keytool failed" }
            val ks = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "standin".toCharArray()) } }
            store.delete()
            dir.delete()
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, "standin".toCharArray()) }
            val trust = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                load(null, null)
                setCertificateEntry("standin", ks.getCertificate("standin"))
            }
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }
            return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, tmf.trustManagers, null) }
        }
    }

    private fun parseForm(text: String?): Map<String, String> = text.orEmpty().split("&").filter { it.contains("=") }
        .associate { pair ->
            val (k, v) = pair.split("=", limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun serveApi(ex: HttpExchange) {
        val params = parseForm(ex.requestURI.rawQuery) +
            (if (ex.requestMethod == "POST") parseForm(ex.requestBody.bufferedReader().readText()) else emptyMap())
        val key = params["api_key"] ?: ex.requestHeaders.getFirst("X-API-KEY")
        val reply = synchronized(this) {
            if (key != data.optString("apiKey")) fail("Invalid API key") else answer(params["action"].orEmpty(), params)
        }
        val bytes = reply.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun ok(value: Any?) = JSONObject().put("success", true).put("data", value ?: JSONObject.NULL)
    private fun fail(message: String) = JSONObject().put("success", false).put("data", JSONObject.NULL).put("message", message)

    private fun list(name: String): List<JSONObject> = data.optJSONArray(name)?.let { arr -> (0 until arr.length()).map { arr.getJSONObject(it) } }.orEmpty()

    private fun any(params: Map<String, String>, vararg keys: String) = keys.firstNotNullOfOrNull { params[it]?.takeIf(String::isNotBlank) }

    private fun answer(action: String, p: Map<String, String>): JSONObject = when (action) {
        "report" -> if (p["message"].isNullOrBlank()) fail("message is required") else {
            received.getOrPut(action) { mutableListOf() }.add(p)
            ok(JSONObject().put("received", true))
        }
        "list_dramas" -> ok(data.getJSONArray("dramas"))
        "list_movies" -> ok(data.getJSONArray("movies"))
        "list_folders" -> ok(data.getJSONArray("folders"))
        "list_home_categories" -> ok(data.getJSONArray("home_categories"))
        "hero_settings" -> ok(data.getJSONObject("hero_settings"))
        "download_notice" -> ok(data.getJSONObject("download_notice"))
        "latest_episodes" -> {
            val limit = p["limit"]?.toIntOrNull() ?: 15
            ok(JSONArray(list("episodes").filter { it.optBoolean("showInLatest", true) }
                .sortedByDescending { it.optLong("publishedAt") }.take(limit)))
        }
        "list_episodes" -> {
            val dramaId = any(p, "dramaId", "drama_id")
            val season = p["season"]?.toIntOrNull()
            ok(JSONArray(list("episodes").filter {
                (dramaId == null || it.optString("dramaId") == dramaId) && (season == null || it.optInt("season", 1) == season)
            }))
        }
        "episode_links" -> {
            val id = any(p, "episodeId", "episode_id") ?: return fail("episodeId is required")
            val ep = list("episodes").firstOrNull { it.optString("id") == id } ?: return fail("Episode not found")
            ok(JSONObject().put("episodeId", id).put("playServers", ep.optJSONArray("playServers") ?: JSONArray())
                .put("downloadLinks", ep.optJSONArray("downloadLinks") ?: JSONArray())
                .put("downloadEnabled", ep.optBoolean("downloadEnabled", true))
                .put("allowGalleryDownload", ep.optBoolean("allowGalleryDownload", false)))
        }
        "firestore_get" -> document(p["collection"], p["id"])
        "app_config" -> document("app_config", p["id"])
        "login" -> {
            val email = p["email"].orEmpty().trim()
            val user = list("users").firstOrNull { it.optString("email").equals(email, true) }
            when {
                email.isBlank() || p["password"].isNullOrBlank() -> fail("Email and password are required")
                user == null || user.optString("password") != p["password"] -> fail("Wrong email or password")
                else -> {
                    val token = UUID.randomUUID().toString()
                    tokens[token] = user
                    ok(publicUser(user).put("token", token))
                }
            }
        }
        "list_notifications" -> ok(data.optJSONArray("notifications") ?: JSONArray())
        "me" -> {
            val token = p["token"] ?: return fail("token is required")
            tokens[token]?.let { ok(publicUser(it)) } ?: fail("Invalid session")
        }
        else -> fail("Unknown action: $action")
    }

    private fun document(collection: String?, id: String?): JSONObject {
        if (collection.isNullOrBlank() || id.isNullOrBlank()) return fail("collection and id are required")
        val doc = data.getJSONObject("firestore").optJSONObject(collection)?.optJSONObject(id) ?: return fail("Document not found")
        return ok(doc)
    }

    /** The user as `me` answers it: plan fields, never the password. */
    private fun publicUser(user: JSONObject): JSONObject {
        val plan = user.optString("plan", "free")
        val paid = plan in setOf("premium", "premium_pro", "pro") && user.optBoolean("planActive", false)
        return JSONObject().put("uid", user.optString("uid")).put("name", user.optString("name"))
            .put("email", user.optString("email")).put("plan", plan).put("planName", plan)
            .put("planActive", paid).put("canWatch", paid).put("isBlocked", user.optBoolean("isBlocked", false))
    }

    /** Media bytes: a file of the size the data file gives it, with Range support; images are PNGs. */
    private fun serveMedia(ex: HttpExchange) {
        val name = ex.requestURI.path.removePrefix("/media/")
        if (name.endsWith(".jpg") && data.optJSONObject("media")?.has(name) == true) {
            val bytes = Media.image(name)
            ex.responseHeaders.add("Content-Type", "image/png")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
            return
        }
        val size = data.optJSONObject("media")?.optLong(name, -1L)?.takeIf { it >= 0 } ?: run {
            ex.sendResponseHeaders(404, -1); ex.close(); return
        }
        val range = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.split("-")
        val start = range?.getOrNull(0)?.toLongOrNull() ?: 0L
        val end = range?.getOrNull(1)?.toLongOrNull()?.coerceAtMost(size - 1) ?: (size - 1)
        ex.responseHeaders.add("Content-Type", if (name.endsWith(".m3u8")) "application/vnd.apple.mpegurl" else "video/mp4")
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        if (range != null) {
            if (start >= size) { ex.sendResponseHeaders(416, -1); ex.close(); return }
            ex.responseHeaders.add("Content-Range", "bytes $start-$end/$size")
        }
        val length = end - start + 1
        ex.sendResponseHeaders(if (range != null) 206 else 200, if (ex.requestMethod == "HEAD") -1 else length)
        if (ex.requestMethod == "HEAD") { ex.close(); return }
        ex.responseBody.use { out ->
            val buf = ByteArray(8192)
            var pos = start
            while (pos <= end) {
                val n = minOf(buf.size.toLong(), end - pos + 1).toInt()
                for (i in 0 until n) buf[i] = Media.mediaByte(name, pos + i, size)
                out.write(buf, 0, n)
                pos += n
            }
        }
    }

    object Media {
        /**
         * The byte at a position of a media file of the given size, the same on every read so resumed
         * files match: a PCM WAV (16-bit mono, 8 kHz), which media3's extractors read with no decoder.
         */
        fun mediaByte(name: String, position: Long, size: Long): Byte {
            if (position >= 44) return ((position * 31 + name.hashCode()) and 0xff).toByte()
            val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".toByteArray()).putInt((size - 8).toInt()).put("WAVEfmt ".toByteArray()).putInt(16)
                .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt((size - 44).toInt())
            return header.get(position.toInt())
        }

        /** A poster or thumbnail: one solid colour a name, so each picture tells which it is. */
        fun image(name: String): ByteArray {
            val img = java.awt.image.BufferedImage(160, 240, java.awt.image.BufferedImage.TYPE_INT_RGB)
            val g = img.createGraphics()
            g.color = java.awt.Color.getHSBColor((name.hashCode() and 0xffff) / 65535f, 0.55f, 0.75f)
            g.fillRect(0, 0, img.width, img.height)
            g.dispose()
            return java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(img, "png", it) }.toByteArray()
        }
    }
}
