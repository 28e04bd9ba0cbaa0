/*
 * Stand-in for the CA framework's backend (the real one can't be had here). A small HTTPS server on port 443 of
 * the loopback address that the host name ca.localhost resolves to, keeping its state in memory: POST /register
 * checks the TOTP bearer (the app's registration key or a secret it issued) and issues a userId and otpSecret;
 * POST /users keeps a user's heartbeat statistics; POST /verify keeps a user's push confirmation token; POST
 * /forget checks the bearer and wipes the data of the given user ids; GET /update/android/1/<key> serves the
 * content (the initial file's data types, or what was published since) with an ETag, 304 when the ETag matches;
 * POST /crowd keeps the uploads it receives. A POST to the root, the licence validity check, always answers not
 * valid. The settings (the initial file sis_init/sis_initial_file.json) point the app at it as ca.localhost; the
 * test JVM resolves that name and its licence host v.ca.localhost to a loopback address of the build's own and
 * trusts the certificate the build makes (pom, surefire argLine). The tests and the start command start it.
 */
package cabackend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import dev.turingcomplete.kotlinonetimepassword.HmacAlgorithm
import dev.turingcomplete.kotlinonetimepassword.TimeBasedOneTimePasswordConfig
import dev.turingcomplete.kotlinonetimepassword.TimeBasedOneTimePasswordGenerator
import org.apache.commons.codec.binary.Base64
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object CaBackend {
    const val PORT = 443
    /** The registration key this app is set up with (the plug-in's registrationKey setting). */
    const val REGISTRATION_KEY = "YOUR_REGISTRATION_KEY"
    private const val INITIAL_FILE = "src/main/assets/sis_init/sis_initial_file.json"

    class User(val licenseKey: String?, var otpSecret: String) {
        var statistics: JsonObject? = null
        var confirmationToken: String? = null
    }

    val users = LinkedHashMap<String, User>()
    val uploads = ArrayList<JsonObject>()
    private var content = JsonObject()
    private var etag: String? = null
    private var server: HttpsServer? = null

    /** Starts the server once (per JVM: the property marks a server that another class loader started). */
    @JvmStatic
    @Synchronized
    fun start() {
        if (server != null || System.getProperty("cabackend.started") != null) return
        val initial = JsonParser.parseString(File(INITIAL_FILE).readText()).asJsonObject
        for ((key, value) in initial.entrySet()) {
            if (key.equals("etag", true)) etag = value.asString
            else if (!key.equals("last-modified", true)) content.add(key, value)
        }
        val keyStore = KeyStore.getInstance("PKCS12")
        val password = System.getProperty("cabackend.keystore.password", "").toCharArray()
        FileInputStream(System.getProperty("cabackend.keystore")).use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("ca.localhost"), PORT), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool { Thread(it, "cabackend").apply { isDaemon = true } }
            createContext("/") { exchange -> exchange.use { handle(it) } }
            start()
        }
        System.setProperty("cabackend.started", "true")
    }

    /** Publishes new content for a data type: the next update request with the old ETag gets it. */
    @JvmStatic
    @Synchronized
    fun publish(dataType: String, value: String) {
        content.addProperty(dataType, value)
        etag = UUID.randomUUID().toString()
    }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.lowercase()
        if (exchange.requestMethod == "GET" && path.startsWith("/update/android/1/")) {
            if (exchange.requestHeaders.getFirst("If-None-Match") == etag) return reply(exchange, 304, null)
            exchange.responseHeaders.add("ETag", "\"$etag\"")
            return reply(exchange, 200, content.toString())
        }
        if (exchange.requestMethod != "POST") return reply(exchange, 405, null)
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val request = runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull() ?: return reply(exchange, 400, null)
        when (path) {
            "/" -> reply(exchange, 200, Gson().toJson(mapOf("valid" to false)))
            "/register" -> {
                if (!authorised(exchange)) return reply(exchange, 401, null)
                val userId = UUID.randomUUID().toString()
                val secret = Base64.encodeBase64String(ByteArray(20).also { SecureRandom().nextBytes(it) })
                users[userId] = User(request.string("licenseKey"), secret)
                reply(exchange, 200, Gson().toJson(mapOf("userId" to userId, "otpSecret" to secret)))
            }
            "/users" -> {
                val user = users[request.string("userId")] ?: return reply(exchange, 400, null)
                user.statistics = request
                reply(exchange, 204, null)
            }
            "/verify" -> {
                val user = users[request.string("userId")] ?: return reply(exchange, 400, null)
                user.confirmationToken = request.string("confirmationToken")
                reply(exchange, 204, null)
            }
            "/forget" -> {
                if (!authorised(exchange)) return reply(exchange, 401, null)
                val ids = (request.get("userIds") as? JsonArray)?.map { it.asString }.orEmpty() + listOfNotNull(request.string("userId"))
                users.keys.removeAll(ids.toSet())
                uploads.removeAll { it.string("userId") in ids }
                reply(exchange, 204, null)
            }
            "/crowd" -> {
                if (request.string("userId") !in users) return reply(exchange, 400, null)
                uploads.add(request)
                reply(exchange, 200, uploads.size.toString())
            }
            else -> reply(exchange, 404, null)
        }
    }

    /** Whether the bearer is the TOTP (30 s steps, 8 digits, HMAC-SHA256) of the registration key or of an issued secret. */
    private fun authorised(exchange: HttpExchange): Boolean {
        val code = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: return false
        val config = TimeBasedOneTimePasswordConfig(30, TimeUnit.SECONDS, 8, HmacAlgorithm.SHA256)
        val now = System.currentTimeMillis()
        return (users.values.map { it.otpSecret } + REGISTRATION_KEY).any { secret ->
            val generator = TimeBasedOneTimePasswordGenerator(Base64().decode(secret.toByteArray(Charsets.UTF_8)), config)
            generator.isValid(code, now) || generator.isValid(code, now - 30_000)
        }
    }

    private fun JsonObject.string(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString

    private fun reply(exchange: HttpExchange, status: Int, body: String?) {
        val bytes = body?.toByteArray(Charsets.UTF_8)
        exchange.sendResponseHeaders(status, bytes?.size?.toLong()?.takeIf { it > 0 } ?: -1)
        bytes?.let { exchange.responseBody.write(it) }
    }
}
