/*
 * Checks that CrashReporter.init sends the reports already saved in CrashStore to a local HTTPS
 * store endpoint started from SentryStub, then empties the store. It also checks what
 * SentryClient.post returns for each outcome. The stub starts when the test instance is built, and
 * tearDown stops it and restores the default handler that init replaced.
 */
package net.jalvovia

import SentryStub
import app.crash.CrashReporter
import app.logstore.CrashStore
import java.net.ServerSocket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
class SentryClientTest {

    private val original = Thread.getDefaultUncaughtExceptionHandler()
    /**
     * Port 0 lets the system pick a free port; the key given here is the only one the endpoint
     * accepts.
     */
    private val stub = SentryStub.start(0, "public-key")
    private val storeUrl = "https://127.0.0.1:${stub.port()}/api/1/store/"

    @After
    fun tearDown() {
        stub.stop()
        Thread.setDefaultUncaughtExceptionHandler(original)
    }

    @Test
    fun initPostsSavedReportsWithTheConfiguredKey() {
        val app = RuntimeEnvironment.getApplication()
        CrashStore.getInstance(app).saveLogs(JSONArray().put(JSONObject().put("event_id", "saved-1")))
        CrashReporter.sentryUrl = storeUrl
        CrashReporter.sentryDsn = "public-key"

        CrashReporter.init(app)

        // The saved report is sent in the background after init returns, so this polls every 50 ms
        // for up to 10 seconds.
        val deadline = System.currentTimeMillis() + 10_000
        while (stub.events.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals(listOf("saved-1"), stub.events.map { JSONObject(it).getString("event_id") })
        assertEquals(0, CrashStore.getInstance(app).drainLogs().length())
        // A failed send whose exception has no message is only logged.
        CrashReporter.exceptionHandler.handleException(EmptyCoroutineContext, java.io.IOException())
    }

    @Test
    fun postAnswersByOutcome() {
        val event = JSONObject().put("event_id", "abc123")

        // Accepted: the server's body comes back, holding the id. Refused for the wrong key: the
        // very event object passed in comes back. With a null event and the wrong key, an empty
        // object comes back.
        assertEquals("abc123", SentryClient.post(storeUrl, event, 5000, "public-key").getString("id"))
        assertSame(event, SentryClient.post(storeUrl, event, 5000, "wrong-key"))
        assertEquals(0, SentryClient.post(storeUrl, null, 5000, "wrong-key").length())
        // Binding port 0 and closing at once yields a port nothing listens on, so the connection
        // fails and post gives an empty object.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertEquals(0, SentryClient.post("https://127.0.0.1:$closedPort/api/1/store/", event, 5000, "public-key").length())
    }
}
