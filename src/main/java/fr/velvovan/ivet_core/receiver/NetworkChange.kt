/*
 * Turns each connectivity broadcast into a NetworkChange event on RxBus that only says whether a
 * connected network exists.
 */
package fr.velvovan.ivet_core.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import fr.velvovan.ivet_core.utils.RxBus

data class NetworkChange(val hasInternet: Boolean)

/**
 * Registered for ConnectivityManager.CONNECTIVITY_ACTION, publishes a NetworkChange on RxBus.
 */
class NetworkChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, activeNetworkInfo is null and the comparison with true gives
        // false.
        RxBus.publish(NetworkChange(cm.activeNetworkInfo?.isConnected == true))
    }
}
