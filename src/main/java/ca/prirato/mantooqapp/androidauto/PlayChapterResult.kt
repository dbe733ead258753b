package ca.prirato.mantooqapp.androidauto

import io.flutter.plugin.common.MethodChannel

/**
 * MethodChannel.Result for playChapter operations; all outcomes are ignored.
 */
internal class PlayChapterResult : MethodChannel.Result {
    /**
     * No outcome reaches any caller, so playChapter failures leave no trace.
     */
    override fun success(result: Any?) {
    }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
    }
    override fun notImplemented() {
    }
}
