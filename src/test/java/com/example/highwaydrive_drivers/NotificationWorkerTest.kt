/*
 * Runs NotificationWorker periods against a local NotificationServer that serves {driverCode}.json
 * from a temp folder. The tests check which feed items become notifications, which ids are
 * remembered as shown, and when a period succeeds or retries. Each test writes a feed and a driver
 * profile, launches MainActivity to schedule the work and waits for period one; runNextPeriod
 * forces later periods. Port 0 lets the server take a free port, which is then put into the
 * roadfleet.base_url property.
 */
package com.example.highwaydrive_drivers

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import kotlin.io.path.createTempDirectory
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import roadfleet.NotificationServer

@RunWith(RobolectricTestRunner::class)
class NotificationWorkerTest {
    private val folder = createTempDirectory().toFile()
    private val app = RuntimeEnvironment.getApplication()
    private val workManager = startWorkManager(app)
    private val server = NotificationServer.start(0, folder.toPath())
        .also { System.setProperty("roadfleet.base_url", "http://127.0.0.1:${it.address.port}") }

    @After
    fun stopServer() = server.stop(0)

    /**
     * single throws until a launch has enqueued the unique work.
     */
    private val workId get() = workManager.getWorkInfosForUniqueWork(WORK_NAME).get().single().id

    private fun feed(driver: String, json: String) = folder.resolve("$driver.json").writeText(json)

    /** Launches with the given profile and runs the first period; true when it asked for a retry. */
    private fun firstPeriodRetries(profile: String?): Boolean {
        profile?.let { storeDriverProfile(app, it) }
        launch()
        awaitWork(workManager, workId)
        // A count above zero after one period means that period ended in retry.
        return workManager.getWorkInfoById(workId).get().runAttemptCount > 0
    }

    private fun posted() = postedNotifications(app).map {
        it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getString(Notification.EXTRA_TEXT)
    }

    @Test
    fun unreadNotificationsArePostedOnce() {
        feed("D1", """[{"id":"a","title":"Assigned","message":"Trip 1"},{"id":"b","title":"Started","message":"Trip 2","read":false},
            {"id":"c","title":"Paid","message":"Trip 3","read":true}]""")
        // a (no read field) and b (read false) are posted; c (read true) is not.
        assertEquals(false, firstPeriodRetries("""{"driverCode":"D1"}"""))
        assertEquals(listOf("Assigned" to "Trip 1", "Started" to "Trip 2"), posted())
        assertEquals(listOf(R.mipmap.ic_launcher, R.mipmap.ic_launcher), postedNotifications(app).map { it.smallIcon.resId })
        val shown = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).getString("flutter.shown_notification_ids_native", null)
        assertEquals(setOf("a", "b"), JSONArray(shown).let { a -> List(a.length()) { a.getString(it) }.toSet() })
        feed("D1", """[{"id":"a","title":"Assigned","message":"Trip 1"},{"id":"d","title":"Cancelled","message":"Trip 4"}]""")
        // Clearing the tray leaves only what period two posts: a was already shown, and d is new.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        runNextPeriod(workManager, workId)
        assertEquals(listOf("Cancelled" to "Trip 4"), posted())
    }

    @Test
    fun readAndIdlessItemsAreSkippedAndBodyStandsInForMessage() {
        // An item whose read is true, "true" or "1" is skipped, and so is an item with no id; u is
        // posted with its body as the text.
        feed("D2", """[{"id":"r1","title":"A","read":true},{"id":"r2","title":"B","read":"true"},{"id":"r3","title":"C","read":"1"},
            {"title":"No id","message":"x"},{"id":"u","title":"Unread","body":"From body"}]""")
        firstPeriodRetries("""{"driverCode":"D2"}""")
        assertEquals(listOf("Unread" to "From body"), posted())
    }

    @Test
    fun missingProfileOrDriverCodeSucceedsWithoutRequest() {
        // With the server down, a request would have made the period retry, so success shows that
        // none was sent.
        server.stop(0)
        assertEquals(false, firstPeriodRetries(null))
        storeDriverProfile(app, """{"name":"No code"}""")
        runNextPeriod(workManager, workId)
        assertEquals(0, workManager.getWorkInfoById(workId).get().runAttemptCount)
    }

    @Test
    fun errorAnswerAndUnreachableServerRetry() {
        // NOFILE has no feed file, so the server answers 404 and the period retries.
        assertEquals(true, firstPeriodRetries("""{"driverCode":"NOFILE"}"""))
        server.stop(0)
        storeDriverProfile(app, """{"driverCode":"D1"}""")
        runNextPeriod(workManager, workId)
        assertEquals(2, workManager.getWorkInfoById(workId).get().runAttemptCount)
    }
}
