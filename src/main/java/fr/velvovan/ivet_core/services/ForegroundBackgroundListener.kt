package fr.velvovan.ivet_core.services

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Tells the manager when the process goes to the background and when it comes back.
 */
class ForegroundBackgroundListener : DefaultLifecycleObserver {
    private var manager: JavascriptManager? = null
    private var inBackground = false

    fun setManager(manager: JavascriptManager) {
        this.manager = manager
    }

    override fun onStart(owner: LifecycleOwner) {
        if (inBackground) manager?.logEvent(JavascriptManager.AppEvent.DidWakeUp)
        inBackground = false
    }

    override fun onStop(owner: LifecycleOwner) {
        inBackground = true
        manager?.logEvent(JavascriptManager.AppEvent.DidGoInBackground)
    }
}
