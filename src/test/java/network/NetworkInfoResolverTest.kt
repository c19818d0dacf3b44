/*
 * Checks how NetworkInfoResolver maps Android NetworkInfo objects to a numeric type code and a
 * name. It builds connected or disconnected infos of a given type and subtype with Robolectric's
 * ShadowNetworkInfo.
 */
package network

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class NetworkInfoResolverTest {
    private val resolver = NetworkInfoResolver()

    /**
     * Builds an available NetworkInfo whose detailed and coarse states agree, either both
     * connected or both disconnected.
     */
    private fun info(type: Int, subtype: Int, connected: Boolean = true): NetworkInfo =
        ShadowNetworkInfo.newInstance(
            if (connected) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
            type, subtype, true,
            if (connected) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED,
        )

    @Test
    fun typesByConnectionAndSubtype() {
        // Expected codes are Wi-Fi 1, EDGE 2, UMTS 3 and LTE 4. A disconnected Wi-Fi and a null
        // info both give -1, so a disconnected network is not classed by its type.
        assertEquals(1, resolver.getNetworkType(info(ConnectivityManager.TYPE_WIFI, 0)))
        assertEquals(4, resolver.getNetworkType(info(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE)))
        assertEquals(2, resolver.getNetworkType(info(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE)))
        assertEquals(3, resolver.getNetworkType(info(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS)))
        assertEquals(-1, resolver.getNetworkType(info(ConnectivityManager.TYPE_WIFI, 0, connected = false)))
        assertEquals(-1, resolver.getNetworkType(null))
    }

    @Test
    fun namesWifiOrUnknown() {
        // A Wi-Fi info is named "wifi", and null yields "Unknown" rather than an exception.
        assertEquals("wifi", resolver.getNetworkName(info(ConnectivityManager.TYPE_WIFI, 0)))
        assertEquals("Unknown", resolver.getNetworkName(null))
    }
}
