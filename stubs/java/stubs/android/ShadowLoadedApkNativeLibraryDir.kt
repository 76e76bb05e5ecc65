// Stand-in for the installer's native library directory: Robolectric leaves ApplicationInfo.nativeLibraryDir
// null, so the path LoadedApk takes for the application points at StubEnvironment.nativeLibraryDir.
package stubs.android

import android.content.pm.ApplicationInfo
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLoadedApk

/**
 * Keeps Robolectric's LoadedApk shadow and fills in the native library directory.
 */
@Implements(className = "android.app.LoadedApk", isInAndroidSdk = false)
class ShadowLoadedApkNativeLibraryDir : ShadowLoadedApk() {
    companion object {
        /** Fills nativeLibraryDir where the package manager left it unset. */
        @JvmStatic
        @Implementation
        fun adjustNativeLibraryPaths(info: ApplicationInfo): ApplicationInfo = info.apply {
            if (nativeLibraryDir == null) nativeLibraryDir = StubEnvironment.nativeLibraryDir.path
        }
    }
}
