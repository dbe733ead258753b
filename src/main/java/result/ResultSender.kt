package result

import io.flutter.plugin.common.MethodChannel

/** Sends replies to a method call's result. */
class ResultSender(@JvmField val result: MethodChannel.Result)
