/*
 * Starts a background thread on launch that first flushes any pending diagnostics report, then
 * sends a startup report.
 */
package eu.dalvevan.loader

import android.app.Activity
import android.os.Bundle

class LoaderActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = applicationContext
        // Android forbids network on the main thread.
        Thread {
            // Flush runs first, so a queued report reaches the server before the startup one.
            LoaderDiagnostics.flush(app)
            LoaderDiagnostics.reportStartup(app, ServerUrl.get(app))
        }.start()
    }
}
