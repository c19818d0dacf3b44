/*
 * Sorts an Android NetworkInfo into a numeric connection class and derives a display name from it.
 * getNetworkName asks getNetworkType for the class, and isWifi tests that class for the Wi-Fi code
 * 1.
 */
package network

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager

class NetworkInfoResolver {
    fun getNetworkName(networkInfo: NetworkInfo?): String {
        var networkName: String
        try {
            networkName = if (this.isWifi(this.getNetworkType(networkInfo))) {
                "wifi"
            } else {
                // Non-Wi-Fi names come from extraInfo. A null networkInfo reaches this line with
                // class -1 and throws, and the catch turns that into "Unknown".
                networkInfo!!.extraInfo
            }
        } catch (e: Exception) {
            networkName = "Unknown"
        }
        return networkName
    }

    /**
     * Returns -1 when the network is absent or disconnected and 1 for Wi-Fi. Any other type is
     * mapped by subtype to 2, 3 or 4, with 0 for unlisted subtypes; for example, a connected HSPA
     * network gives 3.
     */
    fun getNetworkType(networkInfo: NetworkInfo?): Int {
        if (networkInfo != null && networkInfo.isConnected) {
            if (networkInfo.type == ConnectivityManager.TYPE_WIFI) {
                return 1
            } else {
                return when (networkInfo.subtype) {
                    TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_GSM, TelephonyManager.NETWORK_TYPE_IDEN -> 2
                    TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_UMTS -> 3
                    TelephonyManager.NETWORK_TYPE_LTE -> 4
                    else -> 0
                }
            }
        } else {
            return -1
        }
    }

    private fun isWifi(networkType: Int): Boolean {
        return 1 == networkType
    }
}
