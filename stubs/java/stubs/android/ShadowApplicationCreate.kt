// Stand-in for the device set-up that needs the application's Context, done as the application is created:
// - WorkManager, which a packaged app initialises through androidx.startup (the libraries' merged manifest, which
//   this build does not merge), is initialised with work-testing's WorkManagerTestInitHelper, so work runs on the
//   test's executor and the test driver can meet its constraints;
// - the device reports a secure lock screen (Robolectric's device has none), which passkeys need;
// - the installed app carries its signing certificate (ShadowSignedPackageManager.signInstalledApp);
// - the content providers the manifest declares are created, as Android does when the process starts and Robolectric
//   does not (FirebaseInitProvider initialises Firebase from the google-services strings this way).
// A Robolectric shadow of Application that keeps Robolectric's own (ShadowApplication) behaviour.
package stubs.android

import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplication

/** Shadow of Application: Robolectric's, plus the set-up above in onCreate. */
@Implements(Application::class)
class ShadowApplicationCreate : ShadowApplication() {
    @RealObject
    private lateinit var application: Application

    @Implementation
    protected fun onCreate() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            application,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        shadowOf(application.packageManager).setSystemFeature(PackageManager.FEATURE_SECURE_LOCK_SCREEN, true)
        ShadowSignedPackageManager.signInstalledApp(application)
        application.packageManager.getPackageInfo(application.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()
            .forEach { Robolectric.buildContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java)).create(it) }
    }
}
