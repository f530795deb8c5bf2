/*
 * Stand-in for the update server, which cannot be reached from here: an HTTPS server on localhost
 * (LocalHttps, whose certificate the run trusts) that builds a bundle zip from the real asset files
 * plus bundle.json, and serves latest.json with latest.json.sig, signed SHA256withECDSA with a key
 * pair it makes. start() points Updates at it through the valnovia.update.base and
 * valnovia.update.key settings, so it must run before BuildConfig is first read.
 */
package net.valnovia.mobile

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.HttpsURLConnection
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject

/** An HTTPS server on localhost whose certificate every HttpsURLConnection of the run trusts. */
object LocalHttps {
  private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()

  fun serve(handler: (HttpExchange) -> Unit): HttpsServer {
    HttpsURLConnection.setDefaultSSLSocketFactory(
      HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory())
    val server = HttpsServer.create(InetSocketAddress("localhost", 0), 0)
    server.httpsConfigurator = HttpsConfigurator(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext())
    server.executor = Executors.newCachedThreadPool()
    server.createContext("/") { exchange -> exchange.use(handler) }
    server.start()
    return server
  }
}

object UpdateServer {
  private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
  private val files = HashMap<String, ByteArray>()
  private const val PATH = "/mobile/release/"
  private lateinit var base: String

  fun start() {
    if (::base.isInitialized) return
    val server = LocalHttps.serve { exchange ->
      val body = files[exchange.requestURI.path]
      exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
      body?.let { exchange.responseBody.write(it) }
    }
    base = "https://localhost:${server.address.port}$PATH"
    System.setProperty("valnovia.update.base", base)
    System.setProperty("valnovia.update.key", Base64.getEncoder().encodeToString(keys.public.encoded))
  }

  /**
   * Publishes [build] as the latest release: a forged manifest carries another text's signature,
   * and a corrupt zip differs from its declared hash in one byte.
   */
  fun publish(build: Long, minHost: Int = 19, notes: List<String> = emptyList(),
              forged: Boolean = false, corrupt: Boolean = false) {
    val zip = bundle(build, minHost)
    val name = "bundle-$build.zip"
    val manifest = JSONObject().put("build", build).put("minHost", minHost).put("channel", "release")
      .put("notes", JSONArray(notes)).put("apkUrl", "https://app.example/valnovia.apk")
      .put("android", JSONObject().put("url", base + name).put("size", zip.size)
        .put("sha256", MessageDigest.getInstance("SHA-256").digest(zip).joinToString("") { "%02x".format(it) }))
      .toString().toByteArray()
    val signer = Signature.getInstance("SHA256withECDSA")
    signer.initSign(keys.private)
    signer.update(if (forged) manifest + ' '.code.toByte() else manifest)
    if (corrupt) zip[zip.size / 2] = (zip[zip.size / 2] + 1).toByte()
    files[PATH + "latest.json"] = manifest
    files[PATH + "latest.json.sig"] = Base64.getEncoder().encode(signer.sign())
    files[PATH + name] = zip
  }

  private fun bundle(build: Long, minHost: Int): ByteArray {
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use { zip ->
      val assets = File("src/main/assets")
      assets.walk().filter { it.isFile }.forEach { file ->
        zip.putNextEntry(ZipEntry(file.relativeTo(assets).invariantSeparatorsPath))
        zip.write(file.readBytes())
      }
      zip.putNextEntry(ZipEntry("bundle.json"))
      zip.write(JSONObject().put("channel", "release").put("build", build).put("minHost", minHost)
        .put("version", "7.1.0").toString().toByteArray())
    }
    return out.toByteArray()
  }
}
