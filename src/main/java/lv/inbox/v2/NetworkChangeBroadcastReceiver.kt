/*
 * Reacts to a broadcast carrying a NetworkInfo extra named "networkInfo": when that network
 * reports connected, it logs the Wi-Fi SSID and flushes the message queue of every account of the
 * configured type through MessageQueueFragment.flushQueue.
 */
package lv.inbox.v2

import android.accounts.AccountManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import lv.inbox.mailapp.activity.outbox.MessageQueueFragment
import lv.inbox.mailapp.util.AppConf
import timber.log.Timber

/**
 * Listens for network connection changes and flushes the message queue of every account
 */

class NetworkChangeBroadcastReceiver
    : BroadcastReceiver() {
    private val log = Timber.tag(NetworkChangeBroadcastReceiver::class.java.name)

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or a missing extra leaves wifiState null, so the check below is false and
        // nothing runs.
        val wifiState = intent?.getParcelableExtra<NetworkInfo>("networkInfo")
        log.d("Wifi state $wifiState")
        if (wifiState?.isConnected == true) {
            val wifiManager = context?.applicationContext
                ?.getSystemService(Context.WIFI_SERVICE) as WifiManager?
            val wifiInfo = wifiManager?.connectionInfo
            // The SSID is only logged and does not affect which queues are flushed.
            log.d("Wifi connected to ${wifiInfo?.ssid}")
            val appConf = AppConf.get(context)
            val am = AccountManager.get(context)
            // The account type and authority come from AppConf, not from AppConfig.
            val accounts = am.getAccountsByType(appConf.accountType)
            // Guards against a null array and null entries before flushing each account's queue.
            accounts.orEmpty().filterNotNull().forEach {
                MessageQueueFragment.flushQueue(it, appConf.contentAuthority, context)
            }
        }
    }
}
