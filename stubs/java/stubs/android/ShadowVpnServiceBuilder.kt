// Stand-in for the system side of VpnService.Builder under Robolectric: the String overloads (which need
// Android's numeric address parser), addDisallowedApplication (which needs the system package manager), and
// establish(), which hands back a real descriptor (a file in the test's temp directory) once the user has
// consented (VpnService.prepare gives null; ShadowVpnService.setPrepareResult(null)). While that interface is open,
// the device has a validated VPN network, as Android does: Robolectric's connectivity manager hands it to the network
// callbacks whose requests it satisfies, and onLost follows when the interface is closed.
package stubs.android

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.google.common.net.InetAddresses
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork

/**
 * Shadow of VpnService.Builder for the calls the VPN service makes.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    /** addAddress for a numeric address. */
    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddresses.forString(address), prefixLength)

    /** addRoute for a numeric address. */
    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(InetAddresses.forString(address), prefixLength)

    /** addDnsServer for a numeric address. */
    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.addDnsServer(InetAddresses.forString(address))

    /** Accepted; nothing routes here. */
    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = builder

    /**
     * The interface's descriptor, or null without the user's consent, as on a device. The VPN network is up until
     * the descriptor is closed; then its capabilities satisfy no request, so its callbacks get onLost.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor? {
        val app = RuntimeEnvironment.getApplication()
        if (VpnService.prepare(app) != null) return null
        val tun = File(RuntimeEnvironment.getTempDirectory().createIfNotExists("vpn").toFile(), "tun0")
        val connectivity = Shadow.extract<ShadowConnectivityManager>(app.getSystemService(ConnectivityManager::class.java))
        val network = ShadowNetwork.newInstance(VPN_NET_ID)
        connectivity.setNetworkCapabilities(network, VPN_CAPABILITIES)
        return ParcelFileDescriptor.open(
            tun,
            ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE,
            Handler(Looper.getMainLooper()),
        ) { connectivity.setNetworkCapabilities(network, NetworkCapabilities.Builder.withoutDefaultCapabilities().build()) }
    }

    private companion object {
        const val VPN_NET_ID = 100

        /** What Android reports for an established VPN that has been validated. */
        val VPN_CAPABILITIES: NetworkCapabilities = NetworkCapabilities.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .build()
    }
}
