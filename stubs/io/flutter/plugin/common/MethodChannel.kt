/*
 * Flutter 引擎替身 (stand-in, 不是 Flutter 的代码): 方法通道与方法调用,
 * 只有本项目用到的成员. handler 登记在 BinaryMessenger, invokeMethod 记在它的 sentToDart.
 */
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }

    /**
     * Only records the call; Flutter's invokeMethod sends it to Dart asynchronously.
     */
    fun invokeMethod(method: String, arguments: Any?) {
        messenger.sentToDart.add(Triple(name, method, arguments))
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
