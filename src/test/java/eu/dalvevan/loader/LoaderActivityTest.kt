/*
 * Runs the launch sequence under Robolectric. A report left pending by an earlier failed send must
 * be delivered before the startup report, and the pending entry must then be cleared.
 */
package eu.dalvevan.loader

import java.io.IOException
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.DiagnosticsServer

@RunWith(RobolectricTestRunner::class)
class LoaderActivityTest {

    @Test
    fun launchSendsPendingReportThenStartupReport() = DiagnosticsServer().use { server ->
        val app = RuntimeEnvironment.getApplication()
        // As in the diagnostics test, a report aimed at a URL ending in /missing is not accepted
        // by the local server and stays pending until launch.
        LoaderDiagnostics.reportDownload(app, "${server.url}/missing", IOException("offline"), 0, 1, 1)
        // Set before launch because onCreate reads the URL.
        ServerUrl.set(app, server.url)
        Robolectric.buildActivity(LoaderActivity::class.java).setup()
        // The ten-second wait covers the activity's background thread; !! fails the test if
        // nothing arrives.
        val pending = JSONObject(server.received.poll(10, TimeUnit.SECONDS)!!)
        assertEquals("error", pending.getJSONArray("entries").getJSONObject(0).getString("level"))
        val startup = JSONObject(server.received.poll(10, TimeUnit.SECONDS)!!)
        assertEquals("startup", startup.getJSONArray("entries").getJSONObject(0).getString("tag"))
        assertEquals("eu.dalvevan.loader", startup.getString("package"))
        // Nothing may stay pending after a delivery.
        assertNull(app.getSharedPreferences("boost_loader_diag", 0).getString("pending", null))
    }
}
