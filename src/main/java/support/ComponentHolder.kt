package support

import components.ComponentRegistry

// Holds the registry that components are started on.
class ComponentHolder(val registry: ComponentRegistry)
