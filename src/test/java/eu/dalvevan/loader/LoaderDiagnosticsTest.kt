package eu.dalvevan.loader

import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.DiagnosticsServer

@RunWith(RobolectricTestRunner::class)
class LoaderDiagnosticsTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own server, closed in stop.
     */
    private val server = DiagnosticsServer()
    private val ctx get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.close()

    /**
     * Waits up to five seconds for the next body; !! turns a timeout into a failure.
     */
    private fun nextReport() = JSONObject(server.received.poll(5, TimeUnit.SECONDS)!!)

    private fun entry(report: JSONObject) = report.getJSONArray("entries").getJSONObject(0)

    private fun nextMessage() = entry(nextReport()).getString("msg")

    private fun pending() = ctx.getSharedPreferences("boost_loader_diag", 0).getString("pending", null)

    @Test
    fun startupReportReachesServerWithStableDeviceId() {
        LoaderDiagnostics.reportStartup(ctx, server.url)
        val report = nextReport()
        assertEquals("loader", report.getString("source"))
        assertEquals(35, report.getInt("sdk"))
        assertEquals(1, report.getJSONArray("entries").length())
        assertEquals("info", entry(report).getString("level"))
        assertEquals("startup", entry(report).getString("tag"))
        assertTrue(entry(report).getString("msg").startsWith("Loader started · sdk=35"))
        // A second report is sent so deviceId must be kept across calls, not made per report.
        LoaderDiagnostics.reportStartup(ctx, server.url)
        assertTrue(report.getString("deviceId").isNotBlank())
        assertEquals(report.getString("deviceId"), nextReport().getString("deviceId"))
    }

    @Test
    fun successReportGivesSizeInBytesKilobytesOrMegabytes() {
        // 1023 stays in bytes; 1536 / 1024 = 1.5 shows one decimal as KB; 3145728 / 1048576 = 3
        // shows two decimals as MB.
        for ((size, text) in listOf(1023L to "1023 B", 1536L to "1.5 KB", 3145728L to "3.00 MB")) {
            LoaderDiagnostics.reportSuccess(ctx, server.url, size, 42)
            assertEquals("Download OK · $text · 42ms · ${server.url}", nextMessage())
        }
    }

    @Test
    fun errorReportNamesExceptionMessageAndProgress() {
        LoaderDiagnostics.reportDownload(ctx, server.url, IOException("reset"), 10, 20, 7)
        val report = nextReport()
        assertEquals("error", entry(report).getString("level"))
        assertEquals("IOException: reset · ${server.url} · 10/20 bytes · 7ms", entry(report).getString("msg"))
        // With no exception message the ": message" part is left out.
        LoaderDiagnostics.reportDownload(ctx, server.url, IOException(), 10, 20, 7)
        assertEquals("IOException · ${server.url} · 10/20 bytes · 7ms", nextMessage())
    }

    @Test
    fun failedReportStaysPendingUntilFlushDeliversIt() {
        val failing = "${server.url}/missing"
        // The local server answers 404 under this URL, so the report is stored as pending.
        LoaderDiagnostics.reportStartup(ctx, failing)
        val stored = pending()
        assertNotNull(stored)
        // Flush sends to ServerUrl, not to the stored report's URL: with no URL set, then with the
        // failing one, nothing arrives and the stored text is unchanged.
        LoaderDiagnostics.flush(ctx)
        ServerUrl.set(ctx, failing)
        LoaderDiagnostics.flush(ctx)
        assertEquals(stored, pending())
        assertTrue(server.received.isEmpty())
        ServerUrl.set(ctx, server.url)
        LoaderDiagnostics.flush(ctx)
        // The stored text is sent unchanged, then cleared.
        assertEquals(stored, server.received.poll())
        assertNull(pending())
    }

    @Test
    fun probeMeasuresDnsTcpAndHttp() {
        val timing = LoaderDiagnostics.runNetworkProbe(ctx, server.url)
        assertEquals(200, timing.httpCode)
        assertNull(timing.errorPhase)
        assertTrue(timing.dnsMs >= 0 && timing.tcpMs >= 0 && timing.ttfbMs >= 0)
        assertEquals(-1L, timing.tlsMs)
        // tlsMs is -1 for plain http, and totalMs sums only the phases that ran.
        assertEquals(timing.dnsMs + timing.tcpMs + timing.ttfbMs, timing.totalMs)
        assertTrue("127.0.0.1" in timing.ipsResolved)
    }

    @Test
    fun probeStopsAtTheFailingPhaseKeepingEarlierOnes() {
        assertEquals("url_parse", LoaderDiagnostics.runNetworkProbe(ctx, "not a url").errorPhase)
        // Binding port 0 and closing at once leaves a port with no listener, so connect fails in
        // the tcp phase.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val tcp = LoaderDiagnostics.runNetworkProbe(ctx, "http://127.0.0.1:$closedPort")
        assertEquals("tcp", tcp.errorPhase)
        assertTrue(tcp.dnsMs >= 0 && "127.0.0.1" in tcp.ipsResolved)
        // The local server speaks only plain HTTP, so the handshake fails after DNS and TCP, and
        // httpCode stays 0.
        val tls = LoaderDiagnostics.runNetworkProbe(ctx, server.url.replace("http:", "https:"))
        assertEquals("tls", tls.errorPhase)
        assertTrue(tls.dnsMs >= 0 && tls.tcpMs >= 0)
        assertEquals(0, tls.httpCode)
    }

    @Test
    fun probeNamesTheHostInTheTlsHandshake() {
        // The probe connects twice; the first connection is closed unread, and the second's first
        // bytes are the TLS ClientHello, which must name the host.
        ServerSocket(0, 2, InetAddress.getLoopbackAddress()).use { listener ->
            val probe = thread { LoaderDiagnostics.runNetworkProbe(ctx, "https://localhost:${listener.localPort}") }
            listener.accept().close()
            // ISO-8859-1 maps each byte to one char, so the binary hello can be searched for the
            // ASCII name.
            val hello = listener.accept().use { ByteArray(4096).let { b -> String(b, 0, it.getInputStream().read(b), Charsets.ISO_8859_1) } }
            probe.join()
            assertTrue("localhost" in hello)
        }
    }
}
