/*
 * Stores log lines in a text file under filesDir named after fileName, dropping empty lines and
 * keeping only the last maxLine. Each addLog reads the whole file and rewrites it. setFileName
 * redirects every later call to another file without moving the old one. The file can be copied to
 * Downloads or offered through a share chooser.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.os.Environment

import androidx.core.content.FileProvider

import java.io.File

/**
 * Keeps one text file per file name in the app's own storage, capped at the newest maxLine lines.
 */
class LogManager(private val context: Context) {

    private var fileName: String = "logs"
    private var maxLine: Int = 1000

    private fun logFile(): File = File(context.filesDir, "$fileName.txt")

    // Empty lines are not kept, so an empty message leaves the log without any line.
    fun addLog(message: String) {
        val lines: List<String> = getLogs() + message.lines().filter { it.isNotEmpty() }
        logFile().writeText(lines.takeLast(maxLine).joinToString("") { it + "\n" })
    }

    fun deleteLog() {
        // Leaves an empty file in place rather than deleting it.
        logFile().writeText("")
    }

    fun getLogs(): List<String> {
        val file: File = logFile()
        return if (file.exists()) file.readLines().filter { it.isNotEmpty() } else emptyList()
    }

    fun setFileName(name: String) {
        fileName = name
    }

    fun getFileName(): String = fileName

    fun setMaxLine(max: Int) {
        maxLine = max
    }

    fun getMaxLine(): Int = maxLine

    fun saveLogFileToDownloads() {
        val downloads: File = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        downloads.mkdirs()
        // Throws if the log file does not exist yet; an existing copy in Downloads is replaced.
        logFile().copyTo(File(downloads, logFile().name), overwrite = true)
    }

    fun shareLogFile() {
        val file: File = logFile()
        // Created empty so that FileProvider has a file to share.
        if (!file.exists()) file.writeText("")
        val send: Intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            // The authority must match a provider declared for this package, with a path covering
            // filesDir.
            putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file))
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // NEW_TASK lets the chooser start when context is not an activity.
        context.startActivity(Intent.createChooser(send, file.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
