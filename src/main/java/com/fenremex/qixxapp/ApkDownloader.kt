/*
 * Downloads an update package with the system DownloadManager into the app's external Downloads
 * directory, then hands it to the system package installer. Dart drives it over a MethodChannel:
 * enqueue starts a download and records its id, progress reads the DownloadManager row for that
 * id, and cancel removes it. One BroadcastReceiver, registered when the channel is attached,
 * matches completion broadcasts against the stored id and checks the MD5 when one was supplied. It
 * then reports onComplete or onError to Dart on the main thread and either opens the installer or
 * posts a notification. attachToEngine must run first, and unregisterDownloadReceiver undoes the
 * registration.
 */
package com.fenremex.qixxapp

import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.security.MessageDigest

/**
 * APK 下载 + 完成后跳系统安装器.
 *
 * Android 实现:
 * - 用 DownloadManager 下载到 app 外部 Downloads 目录 (不需要 WRITE_EXTERNAL_STORAGE)
 * - MethodChannel "com.fenremex.app/download":
 *     - enqueue(url, fileName, md5) -> downloadId
 *     - cancel() / progress()
 * - BroadcastReceiver 收 DOWNLOAD_COMPLETE -> 校验 md5 后 directInstall 时直接弹系统安装器, 否则发安装通知
 * - 用户在系统安装器页点"安装"即可
 */
class ApkDownloader(private val activity: Activity) {

    companion object {
        private const val CHANNEL = "com.fenremex.app/download"
        private const val TAG = "ApkDownloader"

        /**
         * Receiver callbacks post through this handler so that every invokeMethod on the channel
         * runs on the main looper.
         */
        private val mainHandler = Handler(Looper.getMainLooper())
    }

    /**
     * Null until attachToEngine; all uses go through safe calls, so events raised before attaching
     * are silently dropped.
     */
    private var methodChannel: MethodChannel? = null
    /**
     * Id of the most recent enqueue, or -1 when nothing has been enqueued. Only one download is
     * tracked, so a second enqueue replaces the id and the receiver then ignores completion of the
     * earlier one.
     */
    private var downloadId: Long = -1L
    private var downloadReceiver: BroadcastReceiver? = null
    /**
     * Name of the last enqueued file; the receiver and the install intent rebuild the file path
     * from it rather than storing the path.
     */
    private var fileName: String = "qixxapp_update.apk"
    /**
     * Changed only through setDirectInstall; while false, the installer is reached only through
     * the notification.
     */
    private var directInstall: Boolean = false
    /** 下载文件的期望 md5；enqueue 传入，下载完成时校验 */
    private var expectedMd5: String = ""

    /**
     * Registering the receiver here ties the completion handling to the channel's lifetime;
     * calling this again creates a new channel, but registerReceiver returns early.
     */
    fun attachToEngine(flutterEngine: FlutterEngine) {
        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL).also { ch ->
            ch.setMethodCallHandler { call, result -> onMethodCall(call, result) }
        }
        registerReceiver()
    }

    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "enqueue" -> {
                val url = call.argument<String>("url")
                val name = call.argument<String>("fileName") ?: "qixxapp_update.apk"
                // Lowercased and trimmed so it compares directly with the lowercase hex from
                // computeFileMd5; a missing argument gives an empty value, which turns the check
                // off.
                expectedMd5 = (call.argument<String>("md5") ?: "").lowercase().trim()
                if (url.isNullOrBlank()) {
                    result.error("BAD_ARGS", "download url is empty", null)
                    return
                }
                try {
                    val id = enqueueDownload(url, name)
                    result.success(id)
                } catch (e: Exception) {
                    Log.e(TAG, "enqueue failed", e)
                    result.error("ENQUEUE_FAILED", e.message ?: "unknown", null)
                }
            }
            "cancel" -> {
                try {
                    // Download ids from DownloadManager are positive, so -1 means there is nothing
                    // to remove and cancel still answers true. The id is kept after removal, so a
                    // later progress call finds no row and returns the status -1 map.
                    if (downloadId > 0) {
                        val mgr = getDownloadManager()
                        mgr.remove(downloadId)
                    }
                    result.success(true)
                } catch (e: Exception) {
                    result.error("CANCEL_FAILED", e.message ?: "unknown", null)
                }
            }
            "progress" -> {
                result.success(getProgress())
            }
            else -> result.notImplemented()
        }
    }

    private fun enqueueDownload(url: String, fileName: String): Long {
        // Stored before enqueueing so the completion receiver rebuilds the same path.
        this.fileName = fileName
        // 删老同名文件
        try {
            // Clearing an old file of the same name keeps the fixed path, which later steps
            // rebuild from fileName, tied to this download; failures here are ignored.
            val oldFile = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName)
            if (oldFile.exists()) oldFile.delete()
        } catch (_: Exception) {}

        val request = DownloadManager.Request(Uri.parse(url)).apply {
            setTitle("气消消更新")
            setDescription("正在下载新版本，可切到后台，下载完会自动提示安装")
            // Keeps the system notification visible while downloading and after completion.
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, fileName)
            setAllowedOverMetered(true)
            // Metered networks are allowed, but roaming is not.
            setAllowedOverRoaming(false)
        }
        val mgr = getDownloadManager()
        downloadId = mgr.enqueue(request)
        return downloadId
    }

    fun unregisterDownloadReceiver() {
        // Errors from unregistering, for example when nothing is registered, are swallowed, and
        // the field is cleared so registerReceiver can register again.
        try {
            downloadReceiver?.let { activity.unregisterReceiver(it) }
        } catch (_: Exception) {}
        downloadReceiver = null
    }

    private fun registerReceiver() {
        // Guards against registering a second receiver for the same broadcasts.
        if (downloadReceiver != null) return
        downloadReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
                val finishedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                // Broadcasts for other downloads, including earlier ids replaced by a later
                // enqueue, are ignored.
                if (finishedId != downloadId) return

                val status = queryStatus(finishedId)
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    Log.i(TAG, "download finished: $finishedId")
                    // 期望 md5 存在时校验下载文件
                    val file = File(
                        activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName
                    )
                    if (expectedMd5.isNotEmpty()) {
                        // computeFileMd5 returns an empty string when reading fails, which never
                        // equals a non-empty expected value, so an unreadable file is handled as a
                        // mismatch and deleted.
                        val got = computeFileMd5(file)
                        if (got != expectedMd5) {
                            Log.e(TAG, "md5 mismatch: got=$got want=$expectedMd5")
                            try { file.delete() } catch (_: Exception) {}
                            mainHandler.post {
                                // Status -3 marks an MD5 mismatch and -2 an install intent
                                // failure; DownloadManager status constants are positive, so Dart
                                // can tell these apart.
                                methodChannel?.invokeMethod(
                                    "onError",
                                    mapOf("status" to -3, "reason" to -1, "md5" to got)
                                )
                            }
                            return
                        }
                        Log.i(TAG, "md5 ok: $got")
                    }

                    // onComplete is sent before the installer or notification is launched, both on
                    // the main thread.
                    mainHandler.post {
                        methodChannel?.invokeMethod("onComplete", mapOf("id" to finishedId))
                        // 完成后跳系统安装器或发安装通知
                        launchInstallOrNotify()
                    }
                } else {
                    // Reached for any status other than success, including the STATUS_FAILED
                    // fallback that queryStatus returns when the row is gone, for example after
                    // cancel.
                    val reason = queryReason(finishedId)
                    Log.e(TAG, "download failed: status=$status reason=$reason")
                    mainHandler.post {
                        methodChannel?.invokeMethod("onError", mapOf("status" to status, "reason" to reason))
                    }
                }
            }
        }
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // From API 33 the registration takes an explicit export flag; exported lets the completion
        // broadcast sent by the DownloadManager process arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            activity.registerReceiver(downloadReceiver, filter)
        }
    }

    /**
     * A missing row or column yields STATUS_FAILED, so the receiver takes its error branch.
     */
    private fun queryStatus(id: Long): Int {
        val cursor = getDownloadManager().query(DownloadManager.Query().setFilterById(id))
        cursor.use {
            if (it.moveToFirst()) {
                val idx = it.getColumnIndex(DownloadManager.COLUMN_STATUS)
                if (idx >= 0) return it.getInt(idx)
            }
        }
        return DownloadManager.STATUS_FAILED
    }

    /**
     * Returns -1 when the row or column is missing, matching the reason value used in the app's
     * own onError maps.
     */
    private fun queryReason(id: Long): Int {
        val cursor = getDownloadManager().query(DownloadManager.Query().setFilterById(id))
        cursor.use {
            if (it.moveToFirst()) {
                val idx = it.getColumnIndex(DownloadManager.COLUMN_REASON)
                if (idx >= 0) return it.getInt(idx)
            }
        }
        return -1
    }

    /**
     * Returns status, downloaded and total for the tracked id. For example, a running download
     * with 3 MiB of 10 MiB received gives STATUS_RUNNING, 3145728 and 10485760. When no id is set
     * or the row is gone, status is -1 and both counts are 0.
     */
    fun getProgress(): Map<String, Any> {
        if (downloadId <= 0) {
            return mapOf("status" to -1L, "downloaded" to 0L, "total" to 0L)
        }
        val cursor = getDownloadManager().query(DownloadManager.Query().setFilterById(downloadId))
        cursor.use {
            if (it.moveToFirst()) {
                val statusIdx = it.getColumnIndex(DownloadManager.COLUMN_STATUS)
                val downloadedIdx = it.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                val totalIdx = it.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                return mapOf(
                    "status" to (if (statusIdx >= 0) it.getInt(statusIdx) else -1),
                    "downloaded" to (if (downloadedIdx >= 0) it.getLong(downloadedIdx) else 0L),
                    "total" to (if (totalIdx >= 0) it.getLong(totalIdx) else 0L),
                )
            }
        }
        return mapOf("status" to -1L, "downloaded" to 0L, "total" to 0L)
    }

    fun setDirectInstall(value: Boolean) { directInstall = value }

    /**
     * Runs on the main thread from the receiver's posted block; a null intent is reported to Dart
     * as status -2.
     */
    private fun launchInstallOrNotify() {
        val intent = buildInstallIntent()
        if (intent == null) {
            methodChannel?.invokeMethod("onError", mapOf("status" to -2, "reason" to -1))
            return
        }
        if (directInstall) {
            // If starting the installer throws, the code falls through to the notification instead
            // of failing silently.
            try {
                activity.startActivity(intent)
                return
            } catch (e: Exception) {
                Log.e(TAG, "startActivity blocked, fallback to notification", e)
            }
        }
        showInstallNotification(intent)
    }

    /**
     * 构造跳系统 Package Installer 的 Intent (下载完成后触发).
     * 优先用 DownloadManager 给出的 Uri, 取不到时用 FileProvider.
     */
    private fun buildInstallIntent(): Intent? {
        // An exception from either Uri lookup is logged and turned into null, which
        // launchInstallOrNotify reports as status -2.
        return try {
            val mgr = getDownloadManager()
            val uri = mgr.getUriForDownloadedFile(downloadId)
                ?: FileProvider.getUriForFile(
                    activity,
                    "${activity.packageName}.fileprovider",
                    File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName),
                )
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // NEW_TASK lets the intent start an activity from a PendingIntent, and the read
                // grant lets the installer open the content Uri.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        } catch (e: Exception) {
            Log.e(TAG, "buildInstallIntent failed", e)
            null
        }
    }

    /**
     * 弹安装通知, 用户点击后跳安装器.
     */
    private fun showInstallNotification(installIntent: Intent) {
        try {
            val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Notification channels exist only from API 26; creating the same id on each call
            // still leaves a single channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    "qixx_apk_install",
                    "安装更新",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "新版本下载完成后提示安装"
                    enableVibration(true)
                }
                nm.createNotificationChannel(channel)
            }
            // UPDATE_CURRENT replaces the extras of an existing PendingIntent with request code
            // 1001, and IMMUTABLE is required for PendingIntents from API 31.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            val pi = PendingIntent.getActivity(activity, 1001, installIntent, flags)
            val notification = NotificationCompat.Builder(activity, "qixx_apk_install")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("气消消更新已下载")
                .setContentText("点击安装新版本")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build()
            // Reusing id 1001 makes a later download's notification replace an earlier one.
            nm.notify(1001, notification)
            Log.i(TAG, "install notification posted")
        } catch (e: Exception) {
            Log.e(TAG, "showInstallNotification failed", e)
        }
    }

    /** 计算文件 md5 (小写 hex), 读失败返回 "" */
    private fun computeFileMd5(file: File): String {
        return try {
            val digest = MessageDigest.getInstance("MD5")
            file.inputStream().use { ins ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = ins.read(buf)
                    // read returns -1 at end of stream, and a non-positive count ends the loop.
                    if (n <= 0) break
                    digest.update(buf, 0, n)
                }
            }
            // Each byte becomes two lowercase hex digits; for example, byte 0x0A becomes "0a" and
            // 0xFF becomes "ff", so MD5's 16 bytes give 32 characters.
            digest.digest().joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            Log.e(TAG, "md5 failed", e)
            ""
        }
    }

    /**
     * Looks the service up on every call instead of caching it in a field.
     */
    private fun getDownloadManager(): DownloadManager =
        activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
}
