package events

/** Receives event values. */
fun interface EventListener {
    fun onEvent(value: Any?)
}
