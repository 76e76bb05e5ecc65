// Stand-in for the system side of VpnService.Builder under Robolectric: the String overloads (which need
// Android's numeric address parser), addDisallowedApplication (which needs the system package manager), and
// establish(), which hands back a real descriptor (a file in the test's temp directory) once the user has
// consented (VpnService.prepare gives null; ShadowVpnService.setPrepareResult(null)).
package stubs.android

import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.google.common.net.InetAddresses
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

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

    /** The interface's descriptor, or null without the user's consent, as on a device. */
    @Implementation
    fun establish(): ParcelFileDescriptor? {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null
        val tun = File(RuntimeEnvironment.getTempDirectory().createIfNotExists("vpn").toFile(), "tun0")
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE)
    }
}
