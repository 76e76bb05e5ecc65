/*
 * Returns the packaged mihomo executable from the app's native library directory, after checking
 * that the device lists arm64-v8a and that the file exists and is executable.
 */
package com.zalvifen.v2ray.vpn

import android.content.Context
import android.os.Build
import java.io.File

class MihomoAssetInstaller(private val context: Context) {
    fun install(): File {
        // Called only for its check: a device without arm64-v8a throws IllegalStateException
        // before the file is looked up.
        selectAbi()
        val source = File(context.applicationInfo.nativeLibraryDir, "libmihomo.so")
        check(source.exists() && source.canExecute()) {
            "Slim mihomo native executable is missing from the packaged native library directory."
        }
        return source
    }

    private fun selectAbi(): String {
        val supportedAbis = Build.SUPPORTED_ABIS ?: emptyArray()
        check(supportedAbis.contains(ABI_ARM64)) {
            "Slim mihomo is currently packaged for arm64-v8a only."
        }
        return ABI_ARM64
    }

    companion object {
        private const val ABI_ARM64 = "arm64-v8a"
    }

}
