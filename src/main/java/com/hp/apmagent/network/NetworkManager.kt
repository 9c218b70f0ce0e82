/*
 * Decides whether the app may send data over the current network. canSend gets a fresh
 * NetworkInformation snapshot from getNetworkState and applies the user's choices, read through
 * SyncSettings.getNetworkChoice, for Wi-Fi, cellular, metered and roaming. Only if those allow
 * sending does it ask isBackgroundAllowed about the system's background data restriction. Nothing
 * is kept between calls.
 */
package com.hp.apmagent.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.hp.apmagent.analytics.scheduler.SyncSettings
import com.hp.util.Logger

class NetworkManager {

    companion object {

        val TAG = NetworkManager::class.java.simpleName

        @JvmStatic
        fun canSend(context: Context): Boolean {
            val networkInformation = NetworkManager.getNetworkState(context)
            var canSend = false

            // A disconnected network always gives false, whatever the settings say.
            if (networkInformation.isConnected) {
                if (networkInformation.isWifi) {
                    // Wi-Fi needs the Wi-Fi choice on, and a metered Wi-Fi also needs the metered
                    // choice; for example, Wi-Fi on, metered off and a metered hotspot gives
                    // false.
                    canSend = SyncSettings.getNetworkChoice(context, "connectivityWifi")
                            && (!networkInformation.isMetered || SyncSettings.getNetworkChoice(context, "connectivityMetered"))

                } else if (!networkInformation.isCellular) {
                    // A network that is neither Wi-Fi nor cellular is allowed without checking any
                    // setting.
                    canSend = true
                } else if (SyncSettings.getNetworkChoice(context, "connectivityCellular")) {
                    // This runs only when the cellular choice is on; if it is off, canSend stays
                    // false. A metered link then also needs the metered choice, and a roaming link
                    // the roaming choice.
                    canSend = if (networkInformation.isMetered) SyncSettings.getNetworkChoice(context, "connectivityMetered") else true

                    if (canSend)
                        canSend = !networkInformation.isRoaming || SyncSettings.getNetworkChoice(context, "connectivityRoaming")
                }
            }
            Logger.debug(TAG, "Before background check canSend = $canSend, NetworkInformation $networkInformation")

            if (canSend) {
                // This runs only after the settings allowed sending, so the system restriction can
                // turn true into false but never the reverse.
                canSend = isBackgroundAllowed(networkInformation)
            }
            Logger.debug(TAG, "After background check canSend = $canSend, NetworkInformation $networkInformation")
            return canSend
        }

        private fun isBackgroundAllowed(networkInformation: NetworkInformation): Boolean {
            // Before Android N there is no restrict-background status, so the method returns true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                when (networkInformation.restrictBackgroundStatus) {
                    // Data saver restricts background data on metered networks only.
                    ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED -> return !networkInformation.isMetered
                    // Whitelisted means the app is exempt from the restriction; any unmatched
                    // status falls through to true.
                    ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED, ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED -> return true
                }
            }
            return true
        }

        private fun getNetworkState(context: Context): NetworkInformation {
            // Every flag starts false, so if no network information is found, canSend sees a
            // disconnected network.
            val networkInformation = NetworkInformation(false, false, false, false, false, 0)

            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = cm.activeNetworkInfo

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                //API < 23 For backward compatibility. Select network properties based on Android API level.

                if (activeNetworkInfo != null) {
                    networkInformation.isWifi = activeNetworkInfo.type == ConnectivityManager.TYPE_WIFI
                    networkInformation.isCellular = activeNetworkInfo.type == ConnectivityManager.TYPE_MOBILE
                    networkInformation.isRoaming = activeNetworkInfo.isRoaming
                    networkInformation.isConnected = activeNetworkInfo.isConnected
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    networkInformation.isMetered = cm.isActiveNetworkMetered
                }
            } else {
                // From API 23 the transports come from the active network's capabilities; if these
                // are null, every flag stays false.
                val networkCapabilities = cm.getNetworkCapabilities(cm.activeNetwork)
                if (networkCapabilities != null) {
                    networkInformation.isWifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    networkInformation.isCellular = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    networkInformation.isMetered = cm.isActiveNetworkMetered
                    if (activeNetworkInfo != null) {
                        networkInformation.isConnected = activeNetworkInfo.isConnected
                        networkInformation.isRoaming = activeNetworkInfo.isRoaming
                    }
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // On older APIs the status stays 0, which isBackgroundAllowed never reads there.
                networkInformation.restrictBackgroundStatus = cm.restrictBackgroundStatus
            }
            return networkInformation
        }
    }
}
