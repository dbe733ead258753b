package components

import resolvers.ComponentIdResolver
import support.ComponentOptions

// The running components by id, and the listeners told when one finishes.
class ComponentRegistry {
    val lock = Any()
    val listeners: MutableList<ComponentListener> = ArrayList()
    private val instances = HashMap<String, ComponentInstance>()

    fun getInstance(id: String): ComponentInstance? = synchronized(lock) { instances[id] }

    fun remove(id: String): ComponentInstance? = synchronized(lock) { instances.remove(id) }

    // Starts the request unless a component already runs under its id.
    fun start(request: ComponentRequest, options: ComponentOptions): Boolean {
        val id = ComponentIdResolver.identityOf(request).id
        synchronized(lock) {
            if (instances.containsKey(id)) return false
            instances[id] = ComponentInstance(request, options)
            return true
        }
    }
}
