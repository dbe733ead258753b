package components

import support.ComponentIdentity

// Told when a component has finished, and whether it succeeded.
fun interface ComponentListener {
    fun onFinished(identity: ComponentIdentity, success: Boolean)
}
