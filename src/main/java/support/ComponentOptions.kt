package support

// The options a component is started with.
class ComponentOptions
