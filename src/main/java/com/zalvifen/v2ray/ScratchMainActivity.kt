package com.zalvifen.v2ray

/** TEMPORARY scratch so the ViewModel branch builds; deleted when MainActivity.kt compiles. */
class MainActivity : androidx.activity.ComponentActivity()
