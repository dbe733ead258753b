package player

/** The monitor that guards the player service's pending status updates. */
class ServiceLock
