/*
 * Keeps a record of only the most recent uncaught crash in one file under the app's files
 * directory, and overwrites any earlier record. install wraps the existing default handler, so the
 * report is saved first and then the old handler runs or the process is killed. versionCodeOf
 * reads the build number back from the version line that writeCrash writes.
 */
package app.ghostly.vpn

import android.app.Application
import android.content.Context
import android.os.Process
import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.system.exitProcess

/**
 * Журнал последнего падения: обработчик необработанных исключений пишет
 * стек в файл и передаёт исключение дальше.
 */
object CrashReporter {
    const val FILE_NAME = "crash-last.txt"

    fun file(app: Application): File = File(app.filesDir, FILE_NAME)

    /** Числовой код сборки из записи о падении. */
    fun versionCodeOf(text: String): Int? =
        Regex("""^version: .* \((\d+)\)\s*$""", RegexOption.MULTILINE)
            .find(text)?.groupValues?.get(1)?.toIntOrNull()

    fun install(app: Application) {
        // Captured before it is replaced, so that after the report is saved the crash still
        // reaches the handler that was there before.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        val context = app.applicationContext
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            writeCrash(context, thread, error)
            if (previous != null) {
                previous.uncaughtException(thread, error)
            } else {
                // Прежнего обработчика нет — завершаем процесс сами.
                Process.killProcess(Process.myPid())
                exitProcess(10)
            }
        }
    }

    private fun writeCrash(context: Context, thread: Thread, error: Throwable) {
        // runCatching swallows any failure while building or writing the report, so the original
        // error still reaches the previous handler.
        runCatching {
            val report = StringWriter().apply {
                append("Страж упал\n")
                append("time: ").append(SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(Date())).append('\n')
                // For example, name 1.2 and code 42 give "version: 1.2 (42)", which versionCodeOf
                // parses back to 42.
                append("version: ").append(BuildConfig.VERSION_NAME).append(" (").append(BuildConfig.VERSION_CODE.toString()).append(")\n")
                append("thread: ").append(thread.name).append("\n\n")
                error.printStackTrace(PrintWriter(this))
            }.toString()
            // sync до выхода: процесс сейчас завершится.
            FileOutputStream(File(context.filesDir, FILE_NAME)).use { out ->
                out.write(report.toByteArray())
                out.flush()
                out.fd.sync()
            }
        }
    }
}
