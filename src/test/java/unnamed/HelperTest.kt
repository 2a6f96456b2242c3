/*
 * Tests Helper's shared functions: BLE scan filtering into InfoDevice entries, the loading and
 * confirm dialogs, the update check against a local HTTP server, per-file logs, and hex helpers.
 * Helper keeps state between calls, such as the current log file, its line limit and the scanned
 * devices, so each test sets what it needs before it reads.
 */
package unnamed

import android.app.DownloadManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.widget.EditText
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import ins.app.dotproject.AppTest
import ins.app.dotproject.screens.Master
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowBluetoothDevice

class HelperTest : AppTest() {

    @Test
    fun scanKeepsNamedDevicesWithTheCompanyRecord() {
        Helper.scanLeDevice(app, true)
        val unnamed = ScanResult(ShadowBluetoothDevice.newInstance("10:00:00:00:00:01"),
            ScanRecord.parseFromBytes(byteArrayOf(7, 0xFF.toByte(), 0x09, 0x14, 1, 0x76, 1, 2)), -50, 0)
        val otherCompany = ScanResult(ShadowBluetoothDevice.newInstance("10:00:00:00:00:02").also { shadowOf(it).setName("12345678") },
            ScanRecord.parseFromBytes(byteArrayOf(5, 0xFF.toByte(), 0x4C, 0x00, 1, 0x76)), -50, 0)
        // Of the three adverts, the unnamed device and the one with a different manufacturer
        // record are dropped, so only the hub remains.
        see(hub(), unnamed, otherCompany)
        // The description joins the name, the record's hex in lowercase and the signal strength.
        assertEquals(listOf(InfoDevice(HUB_MAC, "76", -60, "$HUB_SN / 0176${HUB_SN.lowercase()} / dBm : -60", HUB_SN)), Helper.getScannedDevices())

        see(advert(HUB_MAC, HUB_SN, "0176$HUB_SN", rssi = -70))
        // A second advert from the same address replaces the entry and updates its rssi from -60
        // to -70, leaving one entry.
        assertEquals(listOf(-70), Helper.getScannedDevices().map { it.rssi })
    }

    @Test
    fun loadingAndConfirmDialogs() {
        // The dialogs need a host activity, so Master is launched first.
        launch(Master::class.java)
        Helper.setTextDial("Please confirm")
        Helper.setConfirmDialog(true)
        Helper.showLoadingDialog()
        // The dialog appears only after the looper runs for 600 ms.
        idle(600)
        val confirm = dialogWith("Please confirm")
        assertTrue(confirm.getButton(DialogInterface.BUTTON_POSITIVE).isShown)
        // A confirm dialog shows a button and no progress bar; a loading dialog shows the reverse.
        assertNull(findProgress(confirm))

        Helper.setTextDial("Please wait")
        Helper.setConfirmDialog(false)
        Helper.showLoadingDialog()
        idle(600)
        val loading = dialogWith("Please wait")
        assertTrue(findProgress(loading) != null)
        // The button may be absent (null) or merely hidden; both pass.
        assertTrue(loading.getButton(DialogInterface.BUTTON_POSITIVE)?.isShown != true)
        Helper.dismissLoadingDialog()
        idle()
        assertTrue(shownTexts().none { it == "Please wait" })
    }

    private fun findProgress(dialog: AlertDialog): ProgressBar? {
        // Depth-first search that returns the first ProgressBar under the view.
        fun find(v: android.view.View): ProgressBar? = when (v) {
            is ProgressBar -> v
            is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(dialog.window!!.decorView)
    }

    /** Serves {versionCode, apkUrl} on this machine, runs the check from Master, and tells whether the update dialog came. */
    private fun checkForUpdate(versionCode: Int, installed: Int, then: (ActivityController<Master>) -> Unit = {}): Boolean {
        // Port 0 makes the server bind any free port; the apkUrl in the reply points back at that
        // same port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/version.json") { exchange ->
            val body = """{"versionCode": $versionCode, "apkUrl": "http://127.0.0.1:${server.address.port}/app.apk"}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val controller = launch(Master::class.java)
            val master = controller.get()
            // The installed version is passed in, so the test chooses whether the served one is
            // newer.
            Helper.getApkFromWeb(master, master.supportFragmentManager, URL("http://127.0.0.1:${server.address.port}/version.json"), installed)
            // Polls for up to 5 seconds (50 × 100 ms) because the check runs off the main thread.
            repeat(50) {
                Thread.sleep(100)
                idle()
                // The callback runs only when the dialog fragment was found, while the server is
                // still up.
                if (master.supportFragmentManager.findFragmentByTag("loading_dialog") != null) return true.also { then(controller) }
            }
            return false
        } finally {
            // Stopped in every case, so the port is freed even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun newerVersionIsOfferedAndDownloaded() {
        assertTrue(checkForUpdate(5, installed = 4) {
            shownDialogs().flatMap { d ->
                ArrayList<android.view.View>().also { d.window!!.decorView.findViewsWithText(it, "Mettre à jour", android.view.View.FIND_VIEWS_WITH_TEXT) }
            }.distinct().single().performClick()
        })
        val downloads = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Confirming the update queues exactly one download.
        assertEquals(1, shadowOf(downloads).requestCount)

        // The download fails: its completion comes with no file, and nothing is installed.
        val id = downloads.query(DownloadManager.Query()).use { it.moveToFirst(); it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) }
        Shadow.extract<ShadowDownloadManager.ShadowRequest>(shadowOf(downloads).getRequest(id)).status = DownloadManager.STATUS_FAILED
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        idle()
        // A failed download completes with no file, so no install activity starts.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun updateDialogClosesWhenTheScreenIsRebuilt() {
        assertTrue(checkForUpdate(5, installed = 4) { controller ->
            controller.recreate()
            idle()
            assertNull(controller.get().supportFragmentManager.findFragmentByTag("loading_dialog"))
        })
    }

    @Test
    fun sameVersionShowsNothing() {
        // Equal versions show no dialog within the 5 second poll.
        assertTrue(!checkForUpdate(4, installed = 4))
    }

    @Test
    fun logsKeepTheNewestLinesPerFile() {
        Helper.setLogsFileName("first")
        Helper.setLogsMaxLine(3)
        // Text with a newline is stored as separate lines; with a limit of 3, the five lines
        // written leave 3, 4, 5.
        Helper.log("1\n2")
        Helper.log("3")
        Helper.log("4\n5")
        assertEquals(listOf("3", "4", "5"), Helper.getLogs())

        Helper.setLogsFileName("second")
        Helper.log("other")
        assertEquals(listOf("other"), Helper.getLogs())
        // Logging with the second argument true empties the current file.
        Helper.log("", true)
        assertEquals(emptyList<String>(), Helper.getLogs())

        Helper.setLogsFileName("first")
        // Switching back to the first file finds its lines unchanged.
        assertEquals(listOf("3", "4", "5"), Helper.getLogs())
        Helper.deleteLog()
        assertEquals(emptyList<String>(), Helper.getLogs())
    }

    @Test
    fun logsAreCopiedToDownloadsAndShared() {
        Helper.setLogsFileName("session")
        Helper.log("line 1\nline 2")
        Helper.downloadLogs()
        // The copy in Downloads takes the log file's name plus ".txt".
        val copy = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "session.txt")
        assertEquals(listOf("line 1", "line 2"), copy.readLines())

        Helper.shareLogs()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("session.txt", uri.lastPathSegment)
        // The receiver is granted read access to the shared URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun hexHelpers() {
        assertEquals(listOf(0xB9.toByte(), 0x00, 0x02), Helper.hexStringToByteArray("B90002").toList())
        // An odd number of hex digits throws IllegalArgumentException.
        assertTrue(runCatching { Helper.hexStringToByteArray("B90") }.exceptionOrNull() is IllegalArgumentException)
        assertEquals("AB", Helper.asciiStringToReadable("4142"))
        val field = EditText(app)
        field.filters = arrayOf(Helper.Companion.HexadecimalInputFilter())
        field.setText("1g2*Zf")
        // The filter removes "g" and "Z" but keeps the digits, the lowercase "f" and "*".
        assertEquals("12*f", field.text.toString())
    }
}
