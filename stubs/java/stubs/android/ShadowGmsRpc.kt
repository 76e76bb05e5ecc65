// Stand-in for Google's FCM registration service behind the real Firebase Messaging library: a Robolectric shadow of
// the library's GmsRpc, the call that asks Google Play services for a registration token (its package is instrumented
// in robolectric.properties). Each call makes a fresh random token here; Firebase Messaging keeps it per install in its
// own store, as it keeps Google's.
package stubs.android

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom
import java.util.Base64
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Shadow of Firebase Messaging's GmsRpc for the token request. */
@Implements(className = "com.google.firebase.messaging.GmsRpc", isInAndroidSdk = false)
class ShadowGmsRpc {
    @Implementation
    protected fun getToken(): Task<String> =
        Tasks.forResult(Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(96).also(SecureRandom()::nextBytes)))
}
