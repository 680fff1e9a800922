// Stand-in for Flutter's method channels. BinaryMessenger is also the Dart side's way in (callFromDart) and out (sentToDart).
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)

class BinaryMessenger {
    internal val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler?>()
    val sentToDart = mutableListOf<MethodCall>()

    fun callFromDart(channel: String, method: String, arguments: Any? = null): DartResult {
        val result = DartResult()
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), result) ?: result.notImplemented()
        return result
    }
}

class DartResult : MethodChannel.Result {
    var answer: String? = null
    override fun success(result: Any?) { answer = "success($result)" }
    override fun notImplemented() { answer = "notImplemented" }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /**
     * Lacks error(), unlike Flutter's Result.
     */
    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) { messenger.handlers[name] = handler }

    /**
     * Only records the call in sentToDart; Flutter's sends it to Dart.
     */
    fun invokeMethod(method: String, arguments: Any?) { messenger.sentToDart += MethodCall(method, arguments) }
}
