package components

import support.ComponentOptions

// A started component: the request it was started from, and the options it runs with.
class ComponentInstance(val spec: ComponentRequest, val options: ComponentOptions)
