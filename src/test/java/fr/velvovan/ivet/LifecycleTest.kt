/*
 * Drives one launched activity through background, foreground, connectivity loss, rotation and
 * destroy. After each step it checks which lifecycle event the page received last.
 */
package fr.velvovan.ivet

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Alone in its class (each class runs in a new JVM): ProcessLifecycleOwner follows the first
 * application of its process only.
 */
@RunWith(RobolectricTestRunner::class)
class LifecycleTest {
    @Test
    fun lifecycleEventsReachThePage() {
        val controller = launch()
        val activity = controller.get()
        // The page must be ready first; before that, events are queued instead of evaluated.
        activity.pageReady()

        controller.pause().stop()
        // ProcessLifecycleOwner reports the stop only after a delay, so the looper is run a second
        // ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("(\"app_did_go_in_background\")", lifecycle(activity))
        controller.start().resume()
        idle()
        assertEquals("(\"app_did_wake_up\")", lifecycle(activity))

        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(null)
        // A null active network makes NetworkChangeReceiver publish hasInternet false, which the
        // page gets as app_did_loose_connection.
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
        assertEquals("(\"app_did_loose_connection\")", lifecycle(activity))

        controller.configurationChange(Configuration(activity.resources.configuration).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE
        })
        idle()
        assertEquals("(\"app_did_rotate\")", lifecycle(activity))

        // MainActivity logs DidTerminate before super.onDestroy, so the event still reaches the
        // page.
        controller.pause().stop().destroy()
        idle()
        assertEquals("(\"app_did_terminate\")", lifecycle(activity))
    }

}
