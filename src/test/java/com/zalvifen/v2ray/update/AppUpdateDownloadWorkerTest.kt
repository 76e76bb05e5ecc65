/*
 * Checks AppUpdateDownloadWorker in two ways: run directly through TestListenableWorkerBuilder,
 * and run through WorkManager's test driver. The policy is built from the sideload manifest
 * fetched over HTTP, so the worker checks the download against the digests that manifest gives.
 * file is the path the worker uses for the manifest's version code.
 */
package com.zalvifen.v2ray.update

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.zalvifen.v2ray.api.AppUpdateManifest
import com.zalvifen.v2ray.api.AppVersionPolicy
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The update download worker against the update stand-in, run by WorkManager's test driver. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateDownloadWorkerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    // The sideload policy as the update stand-in's manifest states it.
    private val policy: AppVersionPolicy = run {
        val url = "https://updates.example/stable/android-sideload-arm64.json"
        // The manifest is fetched once, when the test instance is built. A missing body fails the
        // test at this line.
        val text = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }
        val manifest = Json { ignoreUnknownKeys = true }.decodeFromString<AppUpdateManifest>(text)
        // The policy sets only the fields the worker needs, with mode apk and the version taken
        // from the manifest.
        AppVersionPolicy(manifest = manifest, updateMode = "apk", latestVersionCode = manifest.versionCode)
    }
    private val file: File = AppUpdateDownloadWorker.apkFile(context, policy.latestVersionCode)

    /**
     * Enqueues the request, waits until it is accepted, and marks its constraints met so the test
     * driver lets it run. It then polls the work state every 20 ms, up to 500 times (about 10
     * seconds), before giving up.
     */
    private fun runThroughWorkManager(request: OneTimeWorkRequest): WorkInfo.State {
        val workManager = WorkManager.getInstance(context)
        // get() blocks until the enqueue completes, so the later getWorkInfoById finds the work.
        workManager.enqueue(request).result.get()
        // Until its constraints are met, the work would stay waiting and never finish.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(request.id)
        repeat(500) {
            val state = workManager.getWorkInfoById(request.id).get()!!.state
            if (state.isFinished) return state
            Thread.sleep(20)
        }
        error("The download did not finish.")
    }

    @Test
    fun reportsProgressUpToHundredAndAcceptsTheSignedPackage() {
        val reported = ArrayList<Int>()
        val worker = TestListenableWorkerBuilder<AppUpdateDownloadWorker>(context)
            .setInputData(AppUpdateDownloadWorker.request(policy).workSpec.input)
            .setProgressUpdater { _, _, data -> reported += data.getInt(AppUpdateDownloadWorker.KEY_PROGRESS, -1); @Suppress("UNCHECKED_CAST") (Futures.immediateVoidFuture() as ListenableFuture<Void>) }
            .build()
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        // The last report must reach 100.
        assertEquals(100, reported.last())
    }

    @Test
    fun aWrongDigestFailsAndLeavesNoFile() {
        val manifest = policy.manifest!!
        // Every file entry gets a replaced sha256, so the downloaded bytes no longer match the
        // manifest.
        val wrong = policy.copy(manifest = manifest.copy(files = manifest.files.mapValues { it.value.copy(sha256 = "0".repeat(64)) }))
        assertEquals(WorkInfo.State.FAILED, runThroughWorkManager(AppUpdateDownloadWorker.request(wrong)))
        // When the digest check fails, no package is left at the version's path.
        assertFalse(file.exists())
    }
}
