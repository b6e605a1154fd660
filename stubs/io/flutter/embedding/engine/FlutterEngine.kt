/*
 * Flutter 引擎替身 (stand-in, 不是 Flutter 的代码): 不跑 Dart,
 * 只给出 dartExecutor.binaryMessenger, 由调用者通过它扮演 Dart 端.
 */
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * Takes no Context, unlike Flutter's FlutterEngine, whose constructors all need one.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
