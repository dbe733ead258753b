package components

// A request to start the component that has this id.
class ComponentRequest(val id: String)
