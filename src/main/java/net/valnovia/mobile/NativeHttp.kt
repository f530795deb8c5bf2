/*
 * Checks each URL for https and an allowed host, then runs the request on a four-thread pool and
 * reports either a Result or an error code through done. Each running connection is kept in active
 * under its id, so abort and close can disconnect it. Close also sets closed, which stops requests
 * that have not yet registered.
 */
package net.valnovia.mobile

import android.content.Context
import android.webkit.WebSettings
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray

/** Runs HTTPS requests to allowed hosts on a small thread pool; requests can be aborted by id. */
internal class NativeHttp(
  context: Context,
  private val allowedHosts: Set<String>,
) {
  private val userAgent =
    try {
      WebSettings.getDefaultUserAgent(context)
    } catch (_: Exception) {
      "Mozilla/5.0 (Linux; Android)"
    }

  private val pool: ExecutorService = Executors.newFixedThreadPool(4)
  /**
   * A reused id replaces the earlier entry, so abort reaches only the newest connection for that
   * id.
   */
  private val active = ConcurrentHashMap<String, HttpURLConnection>()
  private var closed = false

  fun execute(
    id: String,
    url: String,
    method: String,
    headers: JSONArray,
    body: CharSequence?,
    redirect: String,
    done: (Result?, error: String?) -> Unit,
  ) {
    val parsedUrl = try {
      URL(url)
    } catch (_: Exception) {
      done(null, "BAD_URL")
      return
    }
    // The host must match an allowed entry exactly, so a subdomain of an allowed host is rejected;
    // these two rejections call done on the caller's thread.
    if (parsedUrl.protocol != "https" || parsedUrl.host !in allowedHosts) {
      done(null, "HOST_NOT_ALLOWED")
      return
    }

    submit {
      var connection: HttpURLConnection? = null
      try {
        connection = (parsedUrl.openConnection() as HttpURLConnection).apply {
          requestMethod = method
          instanceFollowRedirects = redirect == "follow"
          useCaches = false
          connectTimeout = 15000
          readTimeout = 120000
          setRequestProperty("User-Agent", userAgent)
          for (i in 0 until headers.length()) {
            val pair = headers.getJSONArray(i)
            val name = pair.getString(0)
            // Names are checked case-insensitively, and setRequestProperty replaces earlier
            // values, so a repeated name or a caller's User-Agent overrides what came before.
            if (name.lowercase() !in FORBIDDEN) setRequestProperty(name, pair.getString(1))
          }
        }

        // Shares the lock with close: either this connection is registered before close takes its
        // snapshot and is then disconnected, or the task sees closed and exits.
        synchronized(active) {
          if (closed) return@submit
          active[id] = connection
        }

        if (body != null && method != "GET" && method != "HEAD") {
          connection.doOutput = true
          if (body.length <= 65536) {
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
          } else {
            // Larger bodies are streamed with a fixed length.
            connection.setFixedLengthStreamingMode(Bridge.utf8(body))
            val output = connection.outputStream
            val writer = OutputStreamWriter(output, Charsets.UTF_8)
            // Writes the body in slices of 65536 chars; a 150000-char body goes out as 65536,
            // 65536 and 18928.
            var offset = 0
            while (offset < body.length) {
              val end = minOf(body.length, offset + 65536)
              writer.write(body.substring(offset, end))
              offset = end
            }
            writer.flush()
            output.close()
          }
        }

        val status = connection.responseCode
        // When redirect is anything other than follow, a 302 becomes an IOException, which the
        // catch reports as NETWORK: IOException.
        if (status in 300..399 && redirect != "follow") throw IOException("REDIRECT_REFUSED")
        val stream = if (status >= 400) connection.errorStream else connection.inputStream
        val text = stream?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
        val responseHeaders = JSONArray()
        for ((key, values) in connection.headerFields) {
          // HttpURLConnection lists the status line under a null key; it is skipped so only named
          // headers are returned.
          if (key == null) continue
          for (value in values) responseHeaders.put(JSONArray().put(key).put(value))
        }
        done(Result(status, connection.responseMessage ?: "", responseHeaders, text), null)
      } catch (exception: Exception) {
        done(null, "NETWORK: ${exception.javaClass.simpleName}")
      } finally {
        // Only this task's own entry: a newer request under the same id stays reachable by abort.
        connection?.let { active.remove(id, it) }
        connection?.disconnect()
      }
    }
  }

  /** Submits under close's lock, so a closed pool is never given a task. */
  private fun submit(task: Runnable) = synchronized(active) { if (!closed) pool.execute(task) }

  fun abort(id: String) {
    // Any exception the running task then hits is reported through done as a NETWORK error.
    active.remove(id)?.disconnect()
  }

  fun close() {
    val snapshot = synchronized(active) {
      closed = true
      active.values.toList().also { active.clear() }
    }
    pool.shutdownNow()
    snapshot.forEach { it.disconnect() }
  }

  class Result(
    val status: Int,
    val statusText: String,
    val headers: JSONArray,
    val body: String,
  )

  private companion object {
    /** Request headers the caller may not set. */
    val FORBIDDEN = setOf(
      "host",
      "content-length",
      "connection",
      "cookie",
      "transfer-encoding",
    )
  }
}
