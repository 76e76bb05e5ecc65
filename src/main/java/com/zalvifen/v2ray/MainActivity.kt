/*
 * Hosts the app's Compose screen and builds its MainViewModel from the application's shared
 * container. Every launch or new intent is handed to the push handler so that any notification it
 * carries is saved in the background. A payment-status link refreshes the home data. Phones are
 * held in portrait, while wider screens may rotate.
 */
package com.zalvifen.v2ray

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.zalvifen.v2ray.push.PushIntentHandler
import com.zalvifen.v2ray.ui.ZalviFenTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyScreenOrientationPolicy()
        val container = (application as ZalviFenApplication).container
        savePushIntent(container, intent)
        // The factory is needed only here. The later lookup in refreshAfterPayment gets this same
        // stored instance, so the model must be built before that call runs.
        val model: MainViewModel = ViewModelProvider(
            this,
            MainViewModel.Factory(
                container.repository,
                container.deviceIdentity,
                container.appSettingsStore,
                container.vpnRuntimeStore,
                container.notificationStore,
                container.debugDiagnosticsStore,
                applicationContext
            )
        ).get(MainViewModel::class.java)
        // Only on the first creation: a re-created activity still holds the same link.
        if (savedInstanceState == null) refreshAfterPayment(intent)
        setContent {
            ZalviFenTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    ZalviFenApp(model)
                }
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyScreenOrientationPolicy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means later reads of intent see this newest link, not the
        // one that started the activity.
        setIntent(intent)
        val container = (application as ZalviFenApplication).container
        savePushIntent(container, intent)
        refreshAfterPayment(intent)
    }

    /** AlphaPay's return link (wahooez://payment-status): the account is refreshed to show the paid service. */
    private fun refreshAfterPayment(intent: Intent) {
        // A null data URI or any other host does nothing. Only a link whose host is exactly
        // payment-status triggers the refresh.
        if (intent.data?.host == "payment-status") ViewModelProvider(this)[MainViewModel::class.java].refreshHome()
    }

    private fun savePushIntent(container: AppContainer, intent: Intent) {
        lifecycleScope.launch {
            PushIntentHandler.saveNotificationFromIntent(container.notificationStore, intent)
        }
    }

    private fun applyScreenOrientationPolicy() {
        requestedOrientation = if (isTabletLayout()) {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    private fun isTabletLayout(): Boolean {
        // A smallest width of 600dp or more, such as 720, counts as a tablet. At 411 the screen is
        // treated as a phone and locked to portrait.
        return resources.configuration.smallestScreenWidthDp >= 600
    }
}
