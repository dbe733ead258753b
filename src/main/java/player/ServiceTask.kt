package player

import media.ServiceContext

/** A task sent to the player service, run in the given service context. */
class ServiceTask(@JvmField val context: ServiceContext?)
