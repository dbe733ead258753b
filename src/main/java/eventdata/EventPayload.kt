package eventdata

/** The value an event carries. */
class EventPayload(@JvmField val value: Any?)
