/*
 * Robolectric tests drive ApkDownloader through the real MainActivity lifecycle, playing the Dart
 * side through the messenger stub and the system DownloadManager through finishDownload. JUnit
 * builds a new instance for each test, so every test gets a fresh activity, engine and download
 * queue. Results are checked through Reply outcomes, the calls recorded in sentToDart, the
 * activities started and the notifications posted.
 */
package com.fenremex.qixxapp

import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ApkDownloaderTest {
    /**
     * setup() runs the activity through onResume, so every test starts with the downloader
     * attached and direct install switched on.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val dart = activity.flutterEngine!!.dartExecutor.binaryMessenger
    private val dm = activity.getSystemService(DownloadManager::class.java)!!
    private val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "u.apk")

    @Before
    fun earlierDownload() {
        // 真 DownloadManager 的 id 从 1 起, Robolectric 从 0 起
        dm.enqueue(DownloadManager.Request(Uri.parse("https://example.com/old.apk")))
    }

    private fun enqueue(md5: String = "", url: String = "https://example.com/u.apk") =
        dart.callFromDart(CHANNEL, "enqueue", mapOf("url" to url, "fileName" to "u.apk", "md5" to md5))

    /**
     * Always writes the same three bytes, so the matching-hash test can use one fixed digest in
     * either letter case.
     */
    private fun finish(id: Long, status: Int = DownloadManager.STATUS_SUCCESSFUL) =
        finishDownload(activity, id, "u.apk", "apk".toByteArray(), status)

    @Test
    fun startAttachesChannelAndReceiverUntilDestroyed() {
        // progress succeeds even with nothing enqueued, which shows the handler is registered on
        // CHANNEL.
        assertEquals("success", dart.callFromDart(CHANNEL, "progress").outcome)
        val id = enqueue().value as Long
        finish(id, DownloadManager.STATUS_FAILED)
        assertEquals(1, dart.sentToDart.size)
        // After destroy the receiver is unregistered, so a second completion broadcast for the
        // same id records nothing new.
        controller.pause().stop().destroy()
        finish(id, DownloadManager.STATUS_FAILED)
        assertEquals(1, dart.sentToDart.size)
    }

    @Test
    fun enqueueRequestsDownloadAndRefusesBadUrls() {
        // A leftover file at the destination has to be deleted by enqueue itself, before the
        // request is made.
        file.writeText("old")
        val id = enqueue().value as Long
        assertFalse(file.exists())
        val request = shadowOf(shadowOf(dm).getRequest(id))
        assertTrue(request.title.isNotEmpty())
        assertEquals(Uri.fromFile(file), request.destination)

        // Errors come back as their code in Reply.value. A blank url gives BAD_ARGS, and an ftp
        // url, which DownloadManager.Request rejects because it is not HTTP or HTTPS, gives
        // ENQUEUE_FAILED.
        assertEquals("BAD_ARGS", enqueue(url = " ").value)
        assertEquals("ENQUEUE_FAILED", enqueue(url = "ftp://example.com/u.apk").value)
    }

    @Test
    fun progressOfCurrentDownload() {
        // With no download enqueued, progress reports status -1.
        assertEquals(-1L, (dart.callFromDart(CHANNEL, "progress").value as Map<*, *>)["status"])
        val id = enqueue().value as Long
        // Simulates a running download, so progress must read status, bytes so far and total from
        // the DownloadManager entry: RUNNING, 10 and 100 here.
        shadowOf(shadowOf(dm).getRequest(id)).apply {
            status = DownloadManager.STATUS_RUNNING; bytesSoFar = 10; totalSize = 100
        }
        assertEquals(
            mapOf("status" to DownloadManager.STATUS_RUNNING, "downloaded" to 10L, "total" to 100L),
            dart.callFromDart(CHANNEL, "progress").value,
        )
    }

    @Test
    fun cancelRemovesDownload() {
        val id = enqueue().value as Long
        // cancel answers true and the request is gone from the queue afterwards.
        assertEquals(true, dart.callFromDart(CHANNEL, "cancel").value)
        assertNull(shadowOf(dm).getRequest(id))
    }

    @Test
    fun matchingMd5CompletesAndInstallsOrNotifies() {
        val id = enqueue("44B7D352026EF7177875A6CB619D638F").value as Long
        finish(id)
        // On success exactly one onComplete reaches Dart, carrying only the id, and the
        // package-archive VIEW intent is started at once because the activity is resumed.
        assertEquals(Triple(CHANNEL, "onComplete", mapOf("id" to id)), dart.sentToDart.single())
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)

        // Paused means direct install is off. The second download, whose digest is given in lower
        // case and so shows the comparison ignores case, starts no activity and posts notification
        // 1001 on channel qixx_apk_install instead, with the same VIEW intent as its content
        // intent.
        controller.pause()
        finish(enqueue("44b7d352026ef7177875a6cb619d638f").value as Long)
        assertNull(shadowOf(activity).nextStartedActivity)
        val notification = shadowOf(activity.getSystemService(NotificationManager::class.java)).getNotification(1001)
        assertEquals("qixx_apk_install", notification.channelId)
        assertEquals(Intent.ACTION_VIEW, shadowOf(notification.contentIntent).savedIntent.action)
    }

    @Test
    fun wrongMd5DeletesFileAndReportsError() {
        // A mismatched digest deletes the downloaded file, starts no installer and sends onError
        // with status -3, reason -1 and the digest actually computed, in lower case.
        finish(enqueue("0123").value as Long)
        assertFalse(file.exists())
        val error = mapOf("status" to -3, "reason" to -1, "md5" to "44b7d352026ef7177875a6cb619d638f")
        assertEquals(Triple(CHANNEL, "onError", error), dart.sentToDart.single())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun failedDownloadReportsErrorAndOtherIdsAreIgnored() {
        val id = enqueue().value as Long
        // Id 0 belongs to the download queued in earlierDownload, so its completion must be
        // ignored because it is not the id this downloader enqueued.
        finish(0)
        assertTrue(dart.sentToDart.isEmpty())
        finish(id, DownloadManager.STATUS_FAILED)
        assertEquals(DownloadManager.STATUS_FAILED, (dart.sentToDart.single().third as Map<*, *>)["status"])
        assertEquals("onError", dart.sentToDart.single().second)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // Any method name the handler does not know, such as install, is answered with
        // notImplemented.
        assertEquals("notImplemented", dart.callFromDart(CHANNEL, "install").outcome)
    }
}
