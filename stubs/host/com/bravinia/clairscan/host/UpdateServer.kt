package com.bravinia.clairscan.host

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Host stand-in for the update server https://updates.example: an HTTPS server on
 * 127.0.0.1:443 that serves the files of [folder] (GET /a/b.apk -> folder/a/b.apk, 404 for
 * anything else), uncompressed and with Content-Length. Its certificate for updates.example is in
 * the PKCS12 key store named by the system property update.server.keystore (password
 * update.server.password, default "changeit"); the JVM's hosts file (jdk.net.hosts.file) and trust
 * store point the name at this server.
 */
class UpdateServer(
    private val folder: File,
    private val keyStore: File = File(System.getProperty("update.server.keystore", "target/update-server.p12")),
    private val password: String = System.getProperty("update.server.password", "changeit"),
) {
    private var server: HttpsServer? = null

    /** The TLS context with the certificate for updates.example. */
    val tls: SSLContext by lazy {
        val keys = KeyStore.getInstance("PKCS12").apply {
            keyStore.inputStream().use { load(it, password.toCharArray()) }
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, password.toCharArray()) }.keyManagers
        SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
    }

    fun start() {
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange ->
                exchange.use {
                    val file = File(folder, exchange.requestURI.path.removePrefix("/"))
                    if (exchange.requestMethod == "GET" && file.isFile) {
                        val bytes = file.readBytes()
                        // A length of 0 would mean chunked; -1 sends an empty body with length 0.
                        exchange.sendResponseHeaders(200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                        exchange.responseBody.write(bytes)
                    } else {
                        exchange.sendResponseHeaders(404, -1)
                    }
                }
            }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }
}
