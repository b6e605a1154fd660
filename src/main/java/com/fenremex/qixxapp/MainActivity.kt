/*
 * Ties one ApkDownloader's lifetime to the activity: it is created and attached to the engine in
 * configureFlutterEngine, switched to direct install only between onResume and onPause, and has
 * its download receiver unregistered in onDestroy.
 */
package com.fenremex.qixxapp

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/** 启动 Activity: 把 ApkDownloader 接到引擎上; 前台时直接弹安装器, 后台 (被系统拦截) 时发安装通知 */
class MainActivity : FlutterActivity() {

    /**
     * Null until configureFlutterEngine runs, hence the safe calls in the lifecycle methods.
     */
    private var apkDownloader: ApkDownloader? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        apkDownloader = ApkDownloader(this).also { it.attachToEngine(flutterEngine) }
    }

    override fun onResume() {
        super.onResume()
        apkDownloader?.setDirectInstall(true)
    }

    override fun onPause() {
        apkDownloader?.setDirectInstall(false)
        super.onPause()
    }

    override fun onDestroy() {
        apkDownloader?.unregisterDownloadReceiver()
        super.onDestroy()
    }
}
