/*
 * Runs CrashReporter under Robolectric and checks what reaches CrashStore when a thread dies with
 * an uncaught exception. A crash with a frame from the package the tests call checked is saved as
 * one event with its exception and device context. A crash without such a frame is not saved.
 * Either way the crash reaches the handler that was default before init. setUp resets the shared
 * savedReports, installs a recording handler before init and then empties the store, so each test
 * sees only its own crash. The last test calls buildReport directly on a cause chain that loops.
 */
package app.crash

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.os.BatteryManager
import app.logstore.CrashStore
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CrashReporterTest {

    private lateinit var app: Application
    /**
     * Read when the test instance is built, before setUp replaces it, so tearDown can put back
     * whatever handler was default before this test.
     */
    private val original = Thread.getDefaultUncaughtExceptionHandler()
    private val handedOn = ArrayList<Throwable>()

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // Robolectric has no battery until one is broadcast, as a device would.
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
        )
        // CrashHandler appends to this shared array and saves the whole array each time, so
        // without a fresh one an earlier test's report would be saved again and the count of 1
        // checked below would fail.
        CrashReporter.savedReports = JSONArray()
        // Installed before init so that init's CrashHandler takes this lambda as its delegate;
        // handedOn then records every throwable passed on.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn.add(e) }
        CrashReporter.init(app)
        // Drains whatever earlier tests or init left, so drainLogs in a test returns only that
        // test's crash.
        CrashStore.getInstance(app).drainLogs()
    }

    @After
    fun tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(original)
    }

    /**
     * The stack is set by hand so the report sees only the given frames, not the test's own. The
     * throw is uncaught on a new thread, so the default handler runs on that thread before it
     * ends, and join waits for it.
     */
    private fun crashWith(vararg frames: StackTraceElement): Pair<Thread, Throwable> {
        val crash = IllegalStateException("card declined")
        crash.stackTrace = arrayOf(*frames)
        val thread = Thread { throw crash }
        thread.start()
        thread.join()
        return thread to crash
    }

    @Test
    fun crashWithCheckedFrameIsSavedAsEventAndHandedOn() {
        val (thread, crash) = crashWith(
            StackTraceElement("com.payu.india.Payment", "pay", "Payment.kt", 42),
            StackTraceElement("com.example.shop.Main", "main", "Main.kt", 7)
        )

        val saved = CrashStore.getInstance(app).drainLogs()
        assertEquals(1, saved.length())
        val exception = saved.getJSONObject(0).getJSONObject("exception").getJSONArray("values").getJSONObject(0)
        assertEquals("IllegalStateException", exception.getString("type"))
        assertEquals("card declined", exception.getString("value"))
        assertEquals(thread.id, exception.getLong("thread_id"))
        val frames = exception.getJSONObject("stacktrace").getJSONArray("frames")
        // The crash's stack is pay then main, but the event lists main then pay, so the outermost
        // call comes first.
        assertEquals(listOf("main", "pay"), (0 until frames.length()).map { frames.getJSONObject(it).getString("function") })
        assertEquals(listOf(crash), handedOn)
    }

    @Test
    fun crashWithNoActiveNetworkIsStillSaved() {
        // No active network should still give a saved report, with an empty connection_type rather
        // than a failure.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

        crashWith(StackTraceElement("com.payu.india.Payment", "pay", "Payment.kt", 42))

        val device = CrashStore.getInstance(app).drainLogs().getJSONObject(0).getJSONObject("contexts").getJSONObject("device")
        assertEquals("", device.getString("connection_type"))
    }

    @Test
    fun crashWithoutCheckedFrameIsNotSavedButHandedOn() {
        // The only frame is outside the checked package, so buildReport gives null and nothing is
        // saved, yet the finally in CrashHandler still hands the crash on.
        val (_, crash) = crashWith(StackTraceElement("com.example.shop.Main", "main", "Main.kt", 7))

        assertEquals(0, CrashStore.getInstance(app).drainLogs().length())
        assertSame(crash, handedOn.single())
    }

    @Test
    fun causeChainThatLoopsBackIsWalkedOnce() {
        val first = RuntimeException("first")
        val second = IllegalArgumentException("second", first)
        // first and second are now each other's cause; the report is expected to hold each once,
        // in chain order, and stop there.
        first.initCause(second)
        first.stackTrace = arrayOf(StackTraceElement("com.payu.india.Payment", "pay", "Payment.kt", 42))

        val report = CrashReporter.buildReport(first)

        assertEquals(listOf("first", "second"), report!!.exception!!.values.map { it.value })
    }
}
