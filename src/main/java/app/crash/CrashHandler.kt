package app.crash

import app.logstore.CrashStore
import kotlin.concurrent.withLock

/**
 * Installed by CrashReporter.init as the default uncaught-exception handler. A crash that
 * buildReport keeps is saved as a Sentry event for the next start; every crash is then handed on
 * to the handler that was installed before.
 */
class CrashHandler(private val delegateHandler: Thread.UncaughtExceptionHandler?) :
    Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            val threadException = ThreadException()
            threadException.cause = throwable
            threadException.thread = thread
            // The lock keeps crashes on two threads from adding to and saving savedReports at
            // once.
            CrashReporter.lock.withLock {
                val report = CrashReporter.buildReport(threadException)
                if (report != null) {
                    CrashReporter.savedReports.put(EventHelper.buildEventJson(report))
                    CrashStore.getInstance(CrashReporter.context!!).saveLogs(CrashReporter.savedReports)
                }
            }
        } catch (e: Throwable) {
            EventHelper.logLongMessage("Crash report failed: $e")
        } finally {
            // Runs even when building or saving the report threw, so the earlier handler always
            // gets the crash.
            delegateHandler?.uncaughtException(thread, throwable)
        }
    }
}
