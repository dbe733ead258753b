package work

import scheduler.ComponentRequest

/** Holds the component requests that are running, until each is stopped. */
class ComponentHolder {
    @JvmField val running: MutableSet<ComponentRequest> = HashSet()

    /** Stops the request with the reason; a request that is not running is left alone. */
    fun stop(request: ComponentRequest?, reason: Int) {
        synchronized(running) {
            if (running.remove(request)) {
                request!!.stopReason = reason
            }
        }
    }
}
