package engine

import work.ComponentHolder

/** Holds the engine's launcher, which runs and stops component requests. */
class EngineHolder(@JvmField val launcher: ComponentHolder)
