/*
 * Reusable composable lambdas that draw Material icons with no content description, ready to pass
 * wherever an icon slot is expected; the last three take their tint colour as an argument.
 */
package com.zalvifen.v2ray

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Shrunk to 18 dp; the null description leaves the icon unlabelled for accessibility services.
 */
val closeIconContent: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, null, Modifier.size(18.dp))
}
/**
 * Auto-mirrored icons flip in right-to-left layouts; with no modifier, Icon's default size
 * applies.
 */
val arrowBackIconContent: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
}
val logoutIconContent: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.Logout, null)
}
/**
 * The single colour argument, it, is passed as the tint, and the size is fixed at 30 dp.
 */
val homeIconContent: @Composable (color: Color) -> Unit = {
    Icon(Icons.Default.Home, null, Modifier.size(30.dp), it)
}
val personIconContent: @Composable (color: Color) -> Unit = {
    Icon(Icons.Default.Person, null, Modifier.size(30.dp), it)
}
val settingsIconContent: @Composable (color: Color) -> Unit = {
    Icon(Icons.Default.Settings, null, Modifier.size(30.dp), it)
}
