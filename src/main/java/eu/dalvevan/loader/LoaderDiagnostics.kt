/*
 * Builds small JSON diagnostic reports about loader startup, download success and download
 * failure, and POSTs them to the server's /api/diagnostics endpoint. A report that fails to send
 * is stored in a single pending slot in shared preferences, so a later failure overwrites an
 * earlier one. flush resends that stored report once a server URL is available. runNetworkProbe
 * separately times the DNS, TCP, TLS and HTTP HEAD phases against /api/health, stops at the first
 * phase that fails and returns the timings gathered so far. A random device id is created once and
 * stored in the same preferences file, so every report from the install carries it.
 */
package eu.dalvevan.loader

import android.content.Context
import android.os.Build
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.UUID
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import org.json.JSONArray
import org.json.JSONObject

object LoaderDiagnostics {

    private const val PREFS = "boost_loader_diag"
    private const val KEY_PENDING = "pending"
    private const val KEY_ID = "device_id"

    fun reportStartup(ctx: Context, baseUrl: String) {
        val json = buildReport(
            ctx, "info", "startup",
            "Loader started · sdk=${Build.VERSION.SDK_INT} · ${Build.MANUFACTURER} ${Build.MODEL}",
        )
        // post does its network I/O on the calling thread. If it fails, this report replaces any
        // report already pending.
        if (!post(baseUrl, json)) remember(ctx, json)
    }

    fun reportSuccess(ctx: Context, baseUrl: String, sizeBytes: Long, elapsedMs: Long) {
        val json = buildReport(
            ctx, "info", "download",
            "Download OK · ${formatBytes(sizeBytes)} · ${elapsedMs}ms · $baseUrl",
        )
        if (!post(baseUrl, json)) remember(ctx, json)
    }

    fun reportDownload(
        ctx: Context,
        baseUrl: String,
        error: Throwable,
        bytes: Long,
        total: Long,
        elapsedMs: Long,
    ) {
        val msg = buildString {
            append(error.javaClass.simpleName)
            if (!error.message.isNullOrBlank()) append(": ").append(error.message)
            append(" · ").append(baseUrl)
            append(" · ").append(bytes).append('/').append(total).append(" bytes · ")
            append(elapsedMs).append("ms")
        }
        val json = buildReport(ctx, "error", "download", msg)
        if (!post(baseUrl, json)) remember(ctx, json)
    }

    /**
     * A value of -1 means the phase was not reached or not measured, and httpCode 0 means no
     * response was read. errorPhase holds url_parse, dns, tcp, tls or http for the first failing
     * phase, and is null when every phase passed.
     */
    data class NetworkTiming(
        val dnsMs: Long = -1,
        val tcpMs: Long = -1,
        val tlsMs: Long = -1,
        val ttfbMs: Long = -1,
        val downloadMs: Long = -1,
        val totalMs: Long = -1,
        val ipsResolved: List<String> = emptyList(),
        val httpCode: Int = 0,
        val contentLength: Long = -1,
        val errorPhase: String? = null,
        val errorDetail: String? = null,
    )

    fun runNetworkProbe(ctx: Context, baseUrl: String): NetworkTiming {
        val url = try { URL(baseUrl.trimEnd('/') + "/api/health") } catch (e: Exception) {
            return NetworkTiming(errorPhase = "url_parse")
        }
        val host = url.host
        val port = if (url.port != -1) url.port else if (url.protocol == "https") 443 else 80
        val isHttps = url.protocol == "https"

        var t = NetworkTiming()

        // 1. DNS
        val t0 = System.currentTimeMillis()
        val ips = try {
            InetAddress.getAllByName(host).map { it.hostAddress }.distinct()
        } catch (e: Exception) {
            return t.copy(dnsMs = -1, errorPhase = "dns", errorDetail = "${e.javaClass.simpleName}: ${e.message}")
        }
        t = t.copy(ipsResolved = ips)
        val dnsMs = System.currentTimeMillis() - t0
        t = t.copy(dnsMs = dnsMs)
        if (ips.isEmpty()) return t.copy(errorPhase = "dns", errorDetail = "No IPs resolved")

        /**
         * Only the first resolved address is used for the TCP and TLS phases. The HTTP phase
         * resolves the host again through URL.
         */
        val targetIp = ips.first()

        // 2. TCP handshake
        val t1 = System.currentTimeMillis()
        try {
            // The socket is closed right after connecting, because it exists only to time the
            // handshake.
            Socket().use { sock ->
                sock.connect(InetSocketAddress(targetIp, port), 10000)
            }
        } catch (e: Exception) {
            return t.copy(errorPhase = "tcp", errorDetail = "${e.javaClass.simpleName}: ${e.message}")
        }
        val tcpMs = System.currentTimeMillis() - t1
        t = t.copy(tcpMs = tcpMs)

        // 3. TLS handshake (for https)
        if (isHttps) {
            val t2 = System.currentTimeMillis()
            try {
                // This is a fresh connection, so tlsMs covers another TCP connect as well as the
                // handshake.
                SSLSocketFactory.getDefault().createSocket().use { sock ->
                    sock.soTimeout = 10000
                    // The address carries the host name too, so the handshake names the host (SNI).
                    val address = InetAddress.getByAddress(host, InetAddress.getByName(targetIp).address)
                    sock.connect(InetSocketAddress(address, port), 10000)
                    (sock as SSLSocket).startHandshake()
                }
            } catch (e: Exception) {
                return t.copy(errorPhase = "tls", errorDetail = "${e.javaClass.simpleName}: ${e.message}")
            }
            t = t.copy(tlsMs = System.currentTimeMillis() - t2)
        }

        // 4. HTTP TTFB
        val t3 = System.currentTimeMillis()
        try {
            // The HEAD request uses its own connection, so ttfbMs includes whatever connect work
            // HttpURLConnection does plus the wait for response headers. Any status code that
            // comes back, including 4xx or 5xx, counts as success here.
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "HEAD"
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("User-Agent", "BoostLoader/1.0 (probe)")
            t = t.copy(httpCode = conn.responseCode, contentLength = conn.contentLengthLong)
            conn.disconnect()
        } catch (e: Exception) {
            return t.copy(errorPhase = "http", errorDetail = "${e.javaClass.simpleName}: ${e.message}")
        }
        val ttfbMs = System.currentTimeMillis() - t3
        t = t.copy(ttfbMs = ttfbMs)

        // Total
        val totalMs = dnsMs + tcpMs + (if (isHttps) t.tlsMs else 0) + ttfbMs
        return t.copy(totalMs = totalMs)
    }

    /**
     * For example, 1536 gives "1.5 KB" and 3145728 gives "3.00 MB". format uses the default
     * locale, so the decimal separator may be a comma.
     */
    private fun formatBytes(b: Long): String = when {
        b < 1024 -> "$b B"
        b < 1024 * 1024 -> "%.1f KB".format(b / 1024.0)
        else -> "%.2f MB".format(b / (1024.0 * 1024.0))
    }

    fun flush(ctx: Context) {
        val baseUrl = ServerUrl.get(ctx)
        // With no server URL, nothing is sent and the pending report stays stored.
        if (baseUrl.isBlank()) return
        val pending = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_PENDING, null) ?: return
        // The pending report is cleared only after a 2xx response, so a failed resend keeps it for
        // the next flush.
        if (post(baseUrl, pending)) {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_PENDING).apply()
        }
    }

    private fun buildReport(
        ctx: Context, level: String, tag: String, message: String,
    ): String {
        // t is epoch milliseconds, and the message is cut to 500 characters.
        val entry = JSONObject()
            .put("level", level)
            .put("tag", tag)
            .put("t", System.currentTimeMillis())
            .put("msg", message.take(500))
        // Each envelope carries exactly one entry, matching entryCount.
        return JSONObject()
            .put("source", "loader")
            .put("deviceId", deviceId(ctx))
            .put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("package", ctx.packageName)
            .put("sdk", Build.VERSION.SDK_INT)
            .put("appVersion", "1.0")
            .put("entryCount", 1)
            .put("entries", JSONArray().put(entry))
            .toString()
    }

    private fun post(baseUrl: String, body: String): Boolean {
        // Returning false here makes callers store the report for flush.
        if (baseUrl.isBlank()) return false
        // This URL is built outside the try, so a malformed base URL throws to the caller instead
        // of returning false.
        val url = URL("${baseUrl.trimEnd('/')}/api/diagnostics")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 8000
            readTimeout = 8000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
        }
        return try {
            OutputStreamWriter(conn.outputStream, "UTF-8").use { it.write(body) }
            // Only a 2xx status counts as delivered. Any throwable during the write or the read
            // yields false.
            conn.responseCode in 200..299
        } catch (e: Throwable) {
            false
        } finally {
            conn.disconnect()
        }
    }

    private fun remember(ctx: Context, payload: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_PENDING, payload).apply()
    }

    private fun deviceId(ctx: Context): String {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing or blank stored id is replaced by a new UUID.
        p.getString(KEY_ID, null)?.let { if (it.isNotBlank()) return it }
        val fresh = UUID.randomUUID().toString()
        // apply writes asynchronously, and the value is returned at once, so later calls in this
        // process read the same id.
        p.edit().putString(KEY_ID, fresh).apply()
        return fresh
    }
}
