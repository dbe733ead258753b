package scheduler

import work.ComponentIdentity

/** Told when a component's work completes, and whether it must be scheduled again. */
fun interface ComponentListener {
    fun onComplete(identity: ComponentIdentity, needsReschedule: Boolean)
}
