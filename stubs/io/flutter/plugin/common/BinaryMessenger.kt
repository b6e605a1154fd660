/*
 * Flutter 引擎替身 (stand-in, 不是 Flutter 的代码): 引擎与 Dart 之间的信使.
 * 测试和示例借它扮演 Dart 端: callFromDart 调用通道上的方法并拿到应答,
 * sentToDart 记下平台端用 invokeMethod 发给 Dart 的每个调用.
 */
package io.flutter.plugin.common

/**
 * A class here that holds the handlers itself; in Flutter, BinaryMessenger is an interface that
 * passes encoded binary messages.
 */
class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** 平台端发给 Dart 的调用: (通道, 方法, 参数) */
    val sentToDart = ArrayList<Triple<String, String, Any?>>()

    /** 扮演 Dart: 调用 [channel] 上的 [method]; 通道没有 handler 时 Dart 得到 notImplemented */
    fun callFromDart(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), reply) ?: reply.notImplemented()
        return reply
    }

    /** Dart 收到的应答: success 及其值, error 及其 code 和 message, 或 notImplemented */
    class Reply : MethodChannel.Result {
        var outcome = "none"
        var value: Any? = null
        var message: String? = null

        override fun success(result: Any?) { outcome = "success"; value = result }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            outcome = "error"; value = errorCode; message = errorMessage
        }

        override fun notImplemented() { outcome = "notImplemented" }

        override fun toString() = if (message == null) "$outcome $value" else "$outcome $value: $message"
    }
}
