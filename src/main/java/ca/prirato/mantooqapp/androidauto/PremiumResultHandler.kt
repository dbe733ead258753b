/*
 * Turns the premium check's boolean answer into a single call to routePremiumAnswer, which decides
 * between the two branch callbacks using the content, chapter index, position and channel captured
 * at construction.
 */
package ca.prirato.mantooqapp.androidauto

import kotlin.jvm.internal.Ref

/** Boolean callback that passes its result and the captured values to FlutterEngineMethodChannel. */
class PremiumResultHandler(
    private val contentRef: Ref.ObjectRef<Any?>,
    private val chapterIndex: Int,
    private val onPremium: (Boolean) -> Unit,
    private val onNotPremium: (Boolean) -> Unit,
    private val position: Long,
    private val channel: FlutterEngineMethodChannel,
) : (Boolean) -> Unit {
    override fun invoke(hasPremium: Boolean) {
        FlutterEngineMethodChannel.routePremiumAnswer(onPremium, contentRef, chapterIndex, position, channel, onNotPremium, hasPremium)
    }
}
