package work

/** Names one component's work. */
data class ComponentIdentity(val id: String)
