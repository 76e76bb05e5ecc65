/*
 * Loads the native library and exposes calls to start the core, with or without a tunnel
 * descriptor, and to stop it by pid.
 */
package com.zalvifen.v2ray.vpn

internal object MihomoNativeProcess {
    init { System.loadLibrary("wahoo-runtime") }
    external fun start(executablePath: String, workDirectory: String, configPath: String, tunFd: Int): Int
    external fun startStandalone(executablePath: String, workDirectory: String, configPath: String): Int
    external fun stop(pid: Int): Int
}
