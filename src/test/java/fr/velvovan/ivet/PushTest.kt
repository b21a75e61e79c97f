/*
 * Tests the Push plugin against a local OneSignalServer. They cover token arrival, player
 * registration and update, error reporting, tag sync, display of a Firebase notification, and the
 * tap path of a OneSignal notification. Tests built on start() point the plugin at the server by
 * writing one_signal_url into sharedPreferences after launch, and the server is stopped after each
 * test. Results are read from the server's players and opened maps, or from the script the app
 * evaluates, caught by scriptAfter.
 */
package fr.velvovan.ivet

import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import fr.velvovan.ivet_push.FCM_PUSH_TOKEN
import fr.velvovan.ivet_push.Push
import fr.velvovan.ivet_push.PushHTTPClient
import fr.velvovan.ivet_push.PushJavascript
import fr.velvovan.ivet_push.PushMessage
import fr.velvovan.ivet_push.get
import fr.velvovan.ivet_push.put
import fr.velvovan.ivet_push.sendNotification
import fr.velvovan.ivet_push.sharedPreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.OneSignalServer
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class PushTest {

    /**
     * JUnit makes one instance per test method, so each test gets its own server.
     */
    private val server = OneSignalServer()

    @After
    fun stopServer() = server.stop()

    /** The started app, its push client pointed at the stand-in server. */
    private fun start() = launch().also { it.get().sharedPreferences.put("one_signal_url", server.url) }

    private val MainActivity.push get() = manager.plugins.getValue("Push") as PushJavascript

    /**
     * Creates a PushMessage service and calls onNewToken, as Firebase would on a new token.
     */
    private fun newToken(token: String) = Robolectric.setupService(PushMessage::class.java).onNewToken(token)

    @Test
    fun fetchIdWaitsForTheTokenThenRegistersAndUpdates() {
        val activity = start().get()
        val registered = activity.scriptAfter {
            activity.push.fetchId()
            idle()
            // With no token yet, fetchId evaluates nothing; the empty script set by scriptAfter's
            // priming is still the last one.
            assertEquals("", activity.web.lastEvaluatedJavascript)
            // The token arriving completes the pending fetchId, so the registration script is the
            // one scriptAfter returns.
            newToken("token-1")
        }
        assertEquals("token-1", activity.sharedPreferences[FCM_PUSH_TOKEN, ""])
        // Exactly one player was registered, and its id is what the page gets.
        val id = server.players.keys.single()
        assertEquals("pushAPI.gotId(\"$id\")", registered)

        newToken("token-2")
        // A new token for a known player updates that player rather than registering another, and
        // the page gets the same gotId script.
        assertEquals(registered, activity.scriptAfter { activity.push.fetchId() })
        assertEquals("token-2", server.players.getValue(id).identifier)

        // Every request tells the player's language as a code and its time zone in seconds
        Locale.setDefault(Locale.FRANCE)
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        val params = PushHTTPClient(activity).baseBuildParams()
        // Asia/Kolkata is UTC+5:30, so the offset is 5.5 × 3600 = 19800 seconds; Locale.FRANCE
        // gives the code fr.
        assertEquals("fr" to 19800, params["language"] to params["timezone"])
    }

    @Test
    fun fetchIdReportsServerFailures() {
        val activity = start().get()
        newToken("token-1")
        // An error page where JSON is expected
        activity.sharedPreferences.put("one_signal_url", "${server.url}/elsewhere")
        assertTrue(activity.scriptAfter { activity.push.fetchId() }.startsWith("pushAPI.registerError("))
        server.stop()
        // With the server gone the request cannot connect, and that failure is reported the same
        // way.
        assertTrue(activity.scriptAfter { activity.push.fetchId() }.startsWith("pushAPI.registerError("))
    }

    @Test
    fun setTagsSendsTheDifference() {
        val activity = start().get()
        // Before any registration there is no player to tag, so setTags reports tagsError.
        assertTrue(activity.scriptAfter { activity.push.setTags("[\"a\"]") }.startsWith("pushAPI.tagsError("))

        newToken("token-1")
        activity.scriptAfter { activity.push.fetchId() }
        assertEquals("pushAPI.okTags()", activity.scriptAfter { activity.push.setTags("[\"a\",\"b\"]") })
        assertEquals("pushAPI.okTags()", activity.scriptAfter { activity.push.setTags("[\"b\",\"c\"]") })
        // Going from a,b to b,c drops a and adds c, leaving b and c on the server.
        assertEquals(setOf("b", "c"), server.players.values.single().tags.keys)
    }

    @Test
    fun firebaseNotificationIsShown() {
        launch()
        val message = RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1")
            // No title is given; the assertion below expects the app name in its place.
            putString("gcm.n.body", "Rappel de vaccin")
        })
        Robolectric.setupService(PushMessage::class.java).onMessageReceived(message)
        val notification = notifications().allNotifications.single()
        assertEquals("iVet", shadowOf(notification).contentTitle)
        assertEquals("Rappel de vaccin", shadowOf(notification).contentText)
    }

    @Test
    fun tappedOneSignalNotificationIsMarkedOpenedAndLoadsItsUrl() {
        val controller = start()
        val activity = controller.get()
        fun push(id: String, path: String) = Push.createFromOSGCM(Bundle().apply {
            putString("alert", "Votre rendez-vous")
            putString("title", "Clinique")
            // custom holds the notification id under i and its URL under a.url.
            putString("custom", """{"i":"$id","a":{"url":"http://localhost:8080/$path"}}""")
        })!!
        // The second push takes the place of the first, with its own id and URL
        activity.sendNotification(push("notif-0", "old"))
        activity.sendNotification(push("notif-1", "rdv"))
        // single() shows that the second notification replaced the first rather than adding
        // another.
        val notification = notifications().allNotifications.single()
        assertEquals("Clinique", shadowOf(notification).contentTitle)

        // Delivers the saved content intent the way a tap on the notification would, through
        // onNewIntent.
        controller.newIntent(shadowOf(notification.contentIntent).savedIntent)
        assertEquals("http://localhost:8080/rdv", activity.web.lastLoadedUrl)
        // The opened report arrives asynchronously, so the test polls up to 200 × 25 ms = 5 s.
        repeat(200) { if (server.opened.isEmpty()) Thread.sleep(25) }
        assertEquals(mapOf("notif-1" to true), server.opened)
    }

    private fun notifications() =
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
}
