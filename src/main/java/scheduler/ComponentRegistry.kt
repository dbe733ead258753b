package scheduler

/** The listeners told when a component's work completes, guarded by lock. */
class ComponentRegistry {
    @JvmField val lock = Any()
    @JvmField val listeners: MutableList<ComponentListener> = ArrayList()
}
