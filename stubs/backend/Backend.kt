package backend

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets.UTF_8
import java.security.KeyStore
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Stands in for the organisation's server: a small HTTPS server on the JDK's HttpsServer that answers every
 * `custom/<name>` call the app makes, the video search at `youtube/v3/search`, and static files, from the in-memory
 * state in [Store] seeded from `<dataDir>/seed.json`. TLS key: `<dataDir>/localhost.p12` (password `changeit`).
 */
class Backend(val port: Int, val dataDir: File) {
    private val gson = GsonBuilder().disableHtmlEscaping().serializeNulls().create()
    val store: Store by lazy { gson.fromJson(File(dataDir, "seed.json").readText(UTF_8), Seed::class.java).let(::Store) }
    private val filesDir = File(dataDir, "files").canonicalFile
    private var server: HttpsServer? = null
    private var pool: ExecutorService? = null
    val isRunning get() = server != null
    /** Raw bodies that answer `custom/<name>` in place of the store, as a failing server might; a test sets them. */
    val overrides = java.util.concurrent.ConcurrentHashMap<String, String>()

    @Synchronized
    fun start(): Backend {
        if (server != null) return this
        store   // load the seed before taking requests
        val pass = "changeit".toCharArray()
        val ks = KeyStore.getInstance("PKCS12")
        File(dataDir, "localhost.p12").inputStream().use { ks.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val s = HttpsServer.create(InetSocketAddress(port), 64)
        s.httpsConfigurator = HttpsConfigurator(ssl)
        s.createContext("/") { ex -> handle(ex) }
        val p = Executors.newFixedThreadPool(4) { r -> Thread(r, "backend-$port").apply { isDaemon = true } }
        s.executor = p
        s.start()
        server = s; pool = p
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop(0); pool?.shutdownNow()
        if (server != null && System.getProperty(FLAG) == port.toString()) System.clearProperty(FLAG)
        server = null; pool = null
    }

    /** The password that forgot-password last "mailed" to [email] (there is no mail server). Also readable from an
     *  instance that did not start (another class loader's), through the JVM-wide property `rkm.backend.mail.<email>`. */
    fun lastPasswordSent(email: String): String? =
        if (isRunning) store.lastPasswordSent(email) else System.getProperty("rkm.backend.mail." + email.trim().lowercase())

    private class Answer(val code: Int, val type: String, val body: ByteArray)

    private fun json(code: Int, value: Any?) = Answer(code, "application/json; charset=UTF-8", gson.toJson(value).toByteArray(UTF_8))

    private fun handle(ex: HttpExchange) {
        val answer = try {
            route(ex)
        } catch (e: Exception) {
            e.printStackTrace()
            json(500, mapOf("status" to 0, "message" to "Server error: $e", "result" to "Server error"))
        }
        try {
            ex.responseHeaders.set("Content-Type", answer.type)
            val head = ex.requestMethod.equals("HEAD", true)
            ex.sendResponseHeaders(answer.code, if (head || answer.body.isEmpty()) -1 else answer.body.size.toLong())
            if (!head && answer.body.isNotEmpty()) ex.responseBody.use { it.write(answer.body) }
        } finally {
            ex.close()
        }
    }

    private fun route(ex: HttpExchange): Answer {
        val path = ex.requestURI.rawPath.let { URLDecoder.decode(it, UTF_8) }
        return when {
            path.startsWith("/custom/") -> {
                overrides[path.removePrefix("/custom/")]?.let { return Answer(200, "text/html; charset=UTF-8", it.toByteArray(UTF_8)) }
                val answer = store.call(path.removePrefix("/custom/"), request(ex))
                if (answer == null) json(404, mapOf("status" to 0, "message" to "No such call", "result" to "No such call"))
                else json(200, answer)
            }
            path == "/youtube/v3/search" -> json(200, store.videoSearch(request(ex)))
            path.startsWith("/files/") -> file(path.removePrefix("/files/"))
            path == "/terms_conditions.htm" || path == "/udbodhan_privacy_policy.htm" -> file(path.removePrefix("/"))
            else -> json(404, mapOf("status" to 0, "message" to "Not found", "result" to "Not found"))
        }
    }

    /** Query string + form body (application/x-www-form-urlencoded, UTF-8); the token may also come as
     *  `api_token` or an `Authorization` header (the GET Allblogs call). */
    private fun request(ex: HttpExchange): Request {
        val form = LinkedHashMap<String, String>()
        fun parse(s: String?) = s?.split('&')?.filter { it.isNotEmpty() }?.forEach {
            val k = URLDecoder.decode(it.substringBefore('='), UTF_8)
            form[k] = URLDecoder.decode(if ('=' in it) it.substringAfter('=') else "", UTF_8)
        }
        parse(ex.requestURI.rawQuery)
        parse(ex.requestBody.readBytes().toString(UTF_8))
        if (form["token"].isNullOrEmpty()) {
            val alt = form["api_token"] ?: ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            if (alt != null) form["token"] = alt.trim()
        }
        val host = ex.requestHeaders.getFirst("Host") ?: "localhost:$port"
        return Request(form, "https://$host/")
    }

    private fun file(name: String): Answer {
        val f = File(filesDir, name).canonicalFile
        if (!f.path.startsWith(filesDir.path + File.separator) || !f.isFile) return json(404, mapOf("status" to 0, "message" to "Not found", "result" to "Not found"))
        val type = when (f.extension.lowercase()) {
            "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"; "wav" -> "audio/wav"; "mp3" -> "audio/mpeg"
            "pdf" -> "application/pdf"; "htm", "html" -> "text/html; charset=UTF-8"; "json" -> "application/json; charset=UTF-8"
            else -> "application/octet-stream"
        }
        return Answer(200, type, f.readBytes())
    }

    companion object {
        private const val FLAG = "rkm.backend.started"
        private const val LOCK = "backend.Backend.ensureStarted"   // a literal: one interned monitor per JVM, whatever the class loader
        @Volatile private var instance: Backend? = null

        /** Starts one backend per JVM on the port of `rkm.server` (default 8443), unless something listens there already.
         *  Several class loaders (Robolectric) may call this: a JVM-wide property flag and a try-bind guard it. */
        @JvmStatic
        fun ensureStarted(): Backend = synchronized(LOCK) {
            instance ?: startOnce().also { instance = it }
        }

        private fun startOnce(): Backend {
            val server = System.getProperty("rkm.server")
            val port = server?.let { runCatching { URI(it).port }.getOrNull() }?.takeIf { it > 0 }
                ?: System.getProperty("rkm.port")?.toIntOrNull() ?: 8443
            val b = Backend(port, File(System.getProperty("rkm.backend.dir") ?: "stubs/backend"))
            if (System.getProperty(FLAG) == null && !listening(port)) {
                try {
                    b.start()
                    System.setProperty(FLAG, port.toString())
                } catch (e: BindException) {
                    // another class loader's instance won the race: it serves the port
                }
            }
            return b
        }

        private fun listening(port: Int): Boolean =
            runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 300) } }.isSuccess
    }
}

/** Runs the backend alone: port from args[0] or -Drkm.port (default 8443), data from -Drkm.backend.dir (default stubs/backend). */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: System.getProperty("rkm.port")?.toIntOrNull() ?: 8443
    val dir = File(System.getProperty("rkm.backend.dir") ?: "stubs/backend")
    val backend = Backend(port, dir).start()
    Runtime.getRuntime().addShutdownHook(Thread { backend.stop() })
    println("Backend listening on https://localhost:$port/ (data: ${dir.absolutePath})")
    Thread.currentThread().join()
}
