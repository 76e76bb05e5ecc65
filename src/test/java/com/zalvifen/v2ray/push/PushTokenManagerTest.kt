/*
 * Checks that PushTokenManager asks for an upload once per pair of token and account uuid. After
 * markUploaded for a pair, shouldUpload is false for that pair only. It is true again for another
 * uuid or a changed token.
 */
package com.zalvifen.v2ray.push

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The FCM token and its upload marker. */
@RunWith(RobolectricTestRunner::class)
class PushTokenManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun eachTokenIsUploadedOncePerIdentity(): Unit = runBlocking {
        // The test needs a token to exist, so a null here fails the test.
        val token = PushTokenManager.currentToken(context)!!
        assertTrue(PushTokenManager.shouldUpload(context, token, "uuid-a"))
        PushTokenManager.markUploaded(context, token, "uuid-a")
        assertFalse(PushTokenManager.shouldUpload(context, token, "uuid-a"))
        assertTrue(PushTokenManager.shouldUpload(context, token, "uuid-b"))
        assertTrue(PushTokenManager.shouldUpload(context, token + "-renewed", "uuid-a"))
    }
}
