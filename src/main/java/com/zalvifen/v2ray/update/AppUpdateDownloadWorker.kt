package com.zalvifen.v2ray.update

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.zalvifen.v2ray.api.AppVersionPolicy
import java.io.File
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads the update package of an AppVersionPolicy into the app's cache, reporting "progress"
 * (0-100) as it goes, and succeeds only when AppUpdateSecurity accepts the file.
 */
class AppUpdateDownloadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val file = apkFile(applicationContext, inputData.getLong(KEY_VERSION_CODE, 0))
        runCatching {
            download(inputData.getString(KEY_URL).orEmpty(), file, inputData.getLong(KEY_SIZE_BYTES, 0))
            AppUpdateSecurity.verifyDownloadedApk(
                applicationContext,
                file,
                inputData.getString(KEY_SHA256).orEmpty(),
                inputData.getString(KEY_SIGNING_CERT_SHA256).orEmpty(),
            )
        }.fold(
            onSuccess = { Result.success() },
            onFailure = { error ->
                // A file that failed its checks, or whose download was stopped, is never left for the installer.
                file.delete()
                if (error is CancellationException) throw error
                Log.w(TAG, "Update download failed", error)
                Result.failure()
            },
        )
    }

    // The total comes from Content-Length, else from the manifest's size; progress is reported only
    // when the percentage changes.
    private suspend fun download(url: String, file: File, sizeBytes: Long) {
        val request = Request.Builder().url(url).get().build()
        OkHttpClient().newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("Download failed with HTTP ${response.code}: $url")
            }
            val body = response.body!!
            val total = body.contentLength().takeIf { it > 0 } ?: sizeBytes
            file.parentFile?.mkdirs()
            var written = 0L
            var reported = -1
            body.byteStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        written += read
                        val percent = if (total > 0) (written * 100 / total).toInt().coerceIn(0, 100) else 0
                        if (percent != reported) {
                            setProgress(workDataOf(KEY_PROGRESS to percent))
                            reported = percent
                        }
                    }
                }
            }
        }
    }

    companion object {
        /** The progress key WorkInfoCollector reads, an Int from 0 to 100. */
        const val KEY_PROGRESS = "progress"
        private const val TAG = "WahooUpdateDownload"
        private const val KEY_URL = "url"
        private const val KEY_SHA256 = "sha256"
        private const val KEY_SIGNING_CERT_SHA256 = "signing_cert_sha256"
        private const val KEY_SIZE_BYTES = "size_bytes"
        private const val KEY_VERSION_CODE = "version_code"

        /**
         * The download of [policy]'s package, run once the device is online.
         */
        fun request(policy: AppVersionPolicy): OneTimeWorkRequest =
            OneTimeWorkRequestBuilder<AppUpdateDownloadWorker>()
                .setInputData(
                    workDataOf(
                        KEY_URL to policy.packageUrl,
                        KEY_SHA256 to policy.packageSha256,
                        KEY_SIGNING_CERT_SHA256 to policy.packageSigningCertSha256,
                        KEY_SIZE_BYTES to policy.packageSizeBytes,
                        KEY_VERSION_CODE to policy.latestVersionCode,
                    ),
                )
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()

        /**
         * Where the package of [versionCode] is downloaded (the cache, shared through the
         * FileProvider's "updates" path); a download that fails its checks is deleted.
         */
        fun apkFile(context: Context, versionCode: Long): File =
            File(context.cacheDir, "updates/zalvifen-$versionCode.apk")
    }
}
