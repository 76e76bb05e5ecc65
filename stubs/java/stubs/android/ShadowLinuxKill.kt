// Stand-in for libcore.io.Linux.kill (android.system.Os.kill), a silent no-op under Robolectric: signal 0 tells a
// live process from a gone one (ErrnoException ESRCH), SIGTERM and SIGKILL are delivered.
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
    /** kill(2) for signal 0, SIGTERM and SIGKILL. */
    @Implementation
    fun kill(pid: Int, signal: Int) {
        val process = ProcessHandle.of(pid.toLong()).filter { it.isAlive }
            .orElseThrow { ErrnoException("kill", OsConstants.ESRCH) }
        when (signal) {
            0 -> Unit
            OsConstants.SIGTERM -> process.destroy()
            OsConstants.SIGKILL -> process.destroyForcibly()
            else -> throw ErrnoException("kill", OsConstants.EINVAL)
        }
    }
}
