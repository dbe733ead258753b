package navigation

/** Handles a back press. */
fun interface BackInvokerCallback {
    fun onBackInvoked()
}
