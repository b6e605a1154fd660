/*
 * Holds the channel name and a finishDownload helper shared with ApkDownloaderTest, plus a manual
 * run that takes the whole path from enqueue to install once. The manual run uses url, fileName,
 * md5 and apk system properties and prints each reply, each call sent to Dart, any started
 * installer and any posted notification.
 */
package com.fenremex.qixxapp

import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Must equal the channel ApkDownloader registers its handler on, otherwise every callFromDart gets
 * notImplemented.
 */
const val CHANNEL = "com.fenremex.app/download"

/** 扮演系统 DownloadManager: 把 [bytes] 写到下载目标, 标记 [status], 广播 DOWNLOAD_COMPLETE */
fun finishDownload(activity: Activity, id: Long, fileName: String, bytes: ByteArray, status: Int) {
    // Written to the same external Downloads path the downloader requested, so its MD5 check reads
    // exactly these bytes.
    File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName).writeBytes(bytes)
    val dm = activity.getSystemService(DownloadManager::class.java)
    // Setting bytesSoFar and totalSize to the file length makes a progress query after completion
    // report the download as full.
    shadowOf(shadowOf(dm).getRequest(id)).apply {
        bytesSoFar = bytes.size.toLong()
        totalSize = bytes.size.toLong()
        this.status = status
    }
    activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
    // Idling the main looper delivers the broadcast to the registered receiver before returning,
    // so callers can assert right afterwards.
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * 启动示例 (普通测试不跑): 在 Robolectric 上启动 MainActivity, 扮演 Dart 端和系统 DownloadManager.
 * mvn -q test -Dtest=StartExample [-Durl=..] [-DfileName=..] [-Dmd5=..] [-Dapk=文件]
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val dart = activity.flutterEngine!!.dartExecutor.binaryMessenger
        // 手机上已有的一条下载: 真 DownloadManager 的 id 从 1 起
        activity.getSystemService(DownloadManager::class.java)!!.enqueue(DownloadManager.Request(Uri.parse("https://example.com/old.apk")))

        // Each property falls back to a default, so the run works without any -D option.
        val fileName = System.getProperty("fileName", "qixxapp_update.apk")
        val args = mapOf(
            "url" to System.getProperty("url", "https://example.com/qixxapp_update.apk"),
            "fileName" to fileName,
            "md5" to System.getProperty("md5", ""),
        )
        val enqueue = dart.callFromDart(CHANNEL, "enqueue", args)
        println("enqueue $args -> $enqueue")
        println("progress -> ${dart.callFromDart(CHANNEL, "progress")}")
        // Stops here when enqueue did not answer with a Long id, for example on a BAD_ARGS or
        // ENQUEUE_FAILED error.
        val id = enqueue.value as? Long ?: return

        // With -Dapk a real file is hashed against -Dmd5; otherwise the bytes of "apk" are used.
        val bytes = System.getProperty("apk")?.let { File(it).readBytes() } ?: "apk".toByteArray()
        finishDownload(activity, id, fileName, bytes, DownloadManager.STATUS_SUCCESSFUL)
        dart.sentToDart.forEach { println("to Dart: $it") }
        // nextStartedActivity is null when nothing was started, for instance after a failed MD5
        // check or while paused.
        shadowOf(activity).nextStartedActivity?.let { println("installer started: $it") }
        val nm = activity.getSystemService(NotificationManager::class.java)
        shadowOf(nm).allNotifications.forEach { println("notification posted: $it") }
        controller.pause().stop().destroy()
    }
}
