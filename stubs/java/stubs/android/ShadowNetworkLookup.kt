// Stand-in for name lookups through one network (Network.getAllByName), which under Robolectric calls a libcore
// method the JVM lacks: the name resolves as every stand-in here resolves names, through the JVM's resolver and its
// hosts file (stubs/hosts). Robolectric's own Network shadow does the rest.
package stubs.android

import android.net.Network
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

/** Shadow of Network for getAllByName. */
@Implements(Network::class)
class ShadowNetworkLookup : ShadowNetwork() {
    /** The addresses of [host]. */
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}
