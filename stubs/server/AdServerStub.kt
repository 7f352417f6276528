// Stand-in for the ad service (not rebuilt): serves the ads of one data file (ads.json) over HTTPS on localhost.
package adserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.withLock

data class RecordedRequest(val method: String, val path: String, val query: Map<String, List<String>>, val body: String)

/** Answers the SDK's requests from stubs/server/ads.json and records every request it receives. */
class AdServerStub {
    private val lock = ReentrantLock()
    private val arrived = lock.newCondition()
    private val recorded = mutableListOf<RecordedRequest>()
    private lateinit var server: HttpsServer
    private lateinit var executor: ExecutorService
    private lateinit var data: JSONObject

    val host: String get() = "localhost:${server.address.port}"
    val requests: List<RecordedRequest> get() = lock.withLock { recorded.toList() }
    val events: List<RecordedRequest> get() = requests.filter { it.path.startsWith("/events/") }

    /** Port 0 takes a free port. */
    fun start(port: Int = 0): AdServerStub {
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.httpsConfigurator = HttpsConfigurator(sslContext())
        data = JSONObject(readData().replace("{host}", host))
        executor = Executors.newCachedThreadPool { Thread(it, "ad-server-stub").apply { isDaemon = true } }
        server.executor = executor
        server.createContext("/") { handle(it) }
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    /** Waits until at least [count] events arrived or [timeoutMs] passed; returns the events. */
    fun awaitEvents(count: Int, timeoutMs: Long): List<RecordedRequest> {
        val end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        lock.withLock {
            while (recorded.count { it.path.startsWith("/events/") } < count) {
                val left = end - System.nanoTime()
                if (left <= 0) break
                arrived.awaitNanos(left)
            }
        }
        return events
    }

    private fun handle(ex: HttpExchange) {
        try {
            val method = ex.requestMethod
            val path = ex.requestURI.path
            val query = parseQuery(ex.requestURI.rawQuery)
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            lock.withLock {
                recorded.add(RecordedRequest(method, path, query, body))
                arrived.signalAll()
            }
            val pcnt = query["pcnt"]?.firstOrNull()?.toIntOrNull()
            when {
                method == "GET" && path == "/sda" -> json(ex, products(pcnt))
                method == "POST" && path == "/sda/v1" -> json(ex, products(JSONObject(body).optInt("pcnt", -1)))
                method == "GET" && path == "/v2/bsda" -> json(ex, display(query["au[]"].orEmpty(), pcnt))
                method == "GET" && path == "/v2/bsda/pt" ->
                    json(ex, display(data.getJSONObject("ads").keys().asSequence().toList(), pcnt))
                method == "GET" && path.startsWith("/images/") -> image(ex, path.substringAfterLast('/'))
                method == "POST" && path.startsWith("/events/") -> json(ex, JSONObject().put("status", "ok"))
                else -> send(ex, 404, "text/plain", "not found".toByteArray())
            }
        } catch (e: Exception) {
            send(ex, 500, "text/plain", e.toString().toByteArray())
        } finally {
            ex.close()
        }
    }

    private fun products(pcnt: Int?) = JSONObject().put("products", first(data.getJSONArray("products"), pcnt))

    /** The asked units that the data holds, in the asked order, each with its first [pcnt] ads. */
    private fun display(units: List<String>, pcnt: Int?): JSONObject {
        val all = data.getJSONObject("ads")
        val ads = JSONObject()
        for (unit in units) all.optJSONArray(unit)?.let { ads.put(unit, first(it, pcnt)) }
        return JSONObject().put("ads", ads)
    }

    /** The first [count] items; a missing or negative count keeps them all. */
    private fun first(items: JSONArray, count: Int?): JSONArray {
        val n = if (count == null || count < 0) items.length() else minOf(count, items.length())
        return JSONArray().apply { for (i in 0 until n) put(items.get(i)) }
    }

    /** From the test classpath (the pom copies the images there), otherwise from stubs/server/images under the working directory. */
    private fun image(ex: HttpExchange, name: String) {
        val bytes = javaClass.getResourceAsStream("/images/$name")?.use { it.readBytes() }
            ?: File("stubs/server/images", name).takeIf { it.isFile }?.readBytes()
        if (bytes == null) send(ex, 404, "text/plain", "not found".toByteArray()) else send(ex, 200, if (name.endsWith(".gif")) "image/gif" else "image/png", bytes)
    }

    private fun json(ex: HttpExchange, body: JSONObject) = send(ex, 200, "application/json", body.toString().toByteArray())

    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    private fun parseQuery(raw: String?): Map<String, List<String>> {
        val query = LinkedHashMap<String, MutableList<String>>()
        raw?.split('&')?.filter { it.isNotEmpty() }?.forEach {
            val key = URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8)
            query.getOrPut(key) { mutableListOf() }.add(URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8))
        }
        return query
    }

    private fun readData(): String =
        javaClass.getResourceAsStream("/ads.json")?.use { it.readBytes().toString(Charsets.UTF_8) }
            ?: File("stubs/server/ads.json").readText()

    /** The pom's PKCS12 key store (osmos.keystore), else the trust store file, which is the same file. */
    private fun sslContext(): SSLContext {
        val path = System.getProperty("osmos.keystore") ?: System.getProperty("javax.net.ssl.trustStore")
            ?: error("set osmos.keystore and osmos.keystore.password (a PKCS12 key store)")
        val password = (System.getProperty("osmos.keystore.password")
            ?: System.getProperty("javax.net.ssl.trustStorePassword") ?: "").toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply { FileInputStream(path).use { load(it, password) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        // The first TLS provider: Conscrypt under Robolectric (the JDK's TLS fails to start beside it), else the JDK's.
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }
}

/** Serves alone on the port given first (default 8443) until killed: main class adserver.AdServerStubKt. */
fun main(args: Array<String>) {
    val server = AdServerStub().start(args.firstOrNull()?.toInt() ?: 8443)
    println("Ad server stand-in host: ${server.host}")
    Thread.currentThread().join()
}
