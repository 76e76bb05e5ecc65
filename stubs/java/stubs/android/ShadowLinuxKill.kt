// Stand-in for libcore.io.Linux.kill (android.system.Os.kill), a silent no-op under Robolectric: signal 0 tells a
// live process from a gone one (ErrnoException ESRCH).
package stubs.android

import android.system.ErrnoException
import android.system.OsConstants
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

/**
 * Keeps Robolectric's other libcore.io.Linux shadows and adds kill.
 */
@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
class ShadowLinuxKill : ShadowLinux() {
    /** kill(2) for signal 0, the only one the app sends: it tells a live process from a gone one. */
    @Implementation
    fun kill(pid: Int, signal: Int) {
        if (signal != 0) throw ErrnoException("kill", OsConstants.EINVAL)
        ProcessHandle.of(pid.toLong()).filter { it.isAlive }.orElseThrow { ErrnoException("kill", OsConstants.ESRCH) }
    }
}
